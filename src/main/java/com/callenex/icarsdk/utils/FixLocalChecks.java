/*
 * Repairs a machine-readable-zone field whose check digit fails by trying single O/0 swaps.
 * modifyField finds the field inside allString, reads the digit right after it, and tests variants
 * with checkField: first one '0' turned into 'O', then one 'O' turned into '0'. A successful fix
 * is written back into allString, and the repaired field is stored for its getter. Getters
 * otherwise keep their previous value, which is empty at start.
 */
package com.callenex.icarsdk.utils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

public class FixLocalChecks {

    /**
     * Digits map to themselves, A to Z map to 10 to 35, and the filler '<' maps to 0.
     */
    Dictionary<String,Integer> mrzCharacters;
    /**
     * Weights cycle by position as 7, 3, 1.
     */
    ArrayList<Integer> mrzWeighting = new ArrayList<>();
    String fieldModified, birthdate, docNumber, expiry, allString;

    public FixLocalChecks(){

        mrzWeighting.add(7);
        mrzWeighting.add(3);
        mrzWeighting.add(1);

        mrzCharacters = new Hashtable<>();

        mrzCharacters.put("0", 0);
        mrzCharacters.put("1", 1);
        mrzCharacters.put("2", 2);
        mrzCharacters.put("3", 3);
        mrzCharacters.put("4", 4);
        mrzCharacters.put("5", 5);
        mrzCharacters.put("6", 6);
        mrzCharacters.put("7", 7);
        mrzCharacters.put("8", 8);
        mrzCharacters.put("9", 9);

        mrzCharacters.put("A", 10);
        mrzCharacters.put("B", 11);
        mrzCharacters.put("C", 12);
        mrzCharacters.put("D", 13);
        mrzCharacters.put("E", 14);
        mrzCharacters.put("F", 15);
        mrzCharacters.put("G", 16);
        mrzCharacters.put("H", 17);
        mrzCharacters.put("I", 18);
        mrzCharacters.put("J", 19);
        mrzCharacters.put("K", 20);
        mrzCharacters.put("L", 21);
        mrzCharacters.put("M", 22);
        mrzCharacters.put("N", 23);
        mrzCharacters.put("O", 24);
        mrzCharacters.put("P", 25);
        mrzCharacters.put("Q", 26);
        mrzCharacters.put("R", 27);
        mrzCharacters.put("S", 28);
        mrzCharacters.put("T", 29);
        mrzCharacters.put("U", 30);
        mrzCharacters.put("V", 31);
        mrzCharacters.put("W", 32);
        mrzCharacters.put("X", 33);
        mrzCharacters.put("Y", 34);
        mrzCharacters.put("Z", 35);
        mrzCharacters.put("<", 0);

        fieldModified = "";
        birthdate  = "" ;
        docNumber = "";
        expiry = "";
        allString = "";
    }

    // MRZ check digit: weighted sum (7, 3, 1) of the character values modulo 10
    boolean checkField(String field,int valueCheck) {

        int valueSum = 0;

        for(int i = 0; i < field.length(); i++)
        {
            String character = Character.toString(field.charAt(i));
            Integer charVal = mrzCharacters.get(character);
            // Characters outside the table, lowercase included, count as 0.
            int value = (charVal != null) ? charVal.intValue() : 0;

            // For "12": 1·7 + 2·3 = 13, so a check digit of 3 passes.
            valueSum += value*mrzWeighting.get(i % mrzWeighting.size());
        }

        if (valueCheck == (valueSum % 10))
            return true;

        return false;
    }

    /**
     * Returns true and stores the repaired field only when a swap made the check digit match.
     * allString is replaced by the argument either way, and on success it also carries the fix.
     */
    public boolean fixBirthDate(String birthdate, String allString) {
        this.allString = allString;
        boolean error = modifyField(birthdate);

        if (error)
            this.birthdate = fieldModified;

        return error;
    }

    public boolean fixDocNumber(String documentNumber, String allString) {
        this.allString = allString;
        boolean error = modifyField(documentNumber);

        if (error)
            this.docNumber = fieldModified;

        return error;
    }

    public boolean fixExpiry(String expiry, String allString) {
        this.allString = allString;
        boolean error = modifyField(expiry);

        if (error)
            this.expiry = fieldModified;

        return error;
    }

    public String getAllStringFixed() {
        return allString;
    }

    public String getBirthdateFixed() {
        return birthdate;
    }

    public String getDocNumberFixed() {
        return docNumber;
    }

    public String getExpiryFixed() {
        return expiry;
    }

    boolean modifyField(String field) {

        // Only the first occurrence of field is used, and the check digit is the single character
        // right after it.
        int indiceCheck = allString.indexOf(field) + field.length() + 1;

        // A field missing from allString cannot be checked, so nothing is changed.
        if (allString.indexOf(field) == -1)
            return false;

        // Returns false if that character is not a digit. Throws
        // StringIndexOutOfBoundsException if field ends allString.
        int valorIndice;
        try {
            valorIndice = Integer.parseInt(allString.substring(allString.indexOf(field) + field.length(), indiceCheck));
        } catch (NumberFormatException e) {
            return false;
        }

        //Zeros para O
        String newField="";
        boolean error=false;

        // Only one position changes per variant, and the loop stops at the first variant that
        // passes.
        for(int i = 0; !error && i < field.length(); i++)
        {
            if (field.substring(i, i + 1).compareTo("0") == 0){
                newField = field.substring(0,i) + "O" + field.substring(i+1);
                error=checkField(newField, valorIndice);
            }
        }

        //O para Zeros
        if (!error) {
            for(int i = 0; !error && i < field.length(); i++)
            {
                if (field.substring(i, i + 1).compareTo("O") == 0){
                    newField = field.substring(0,i) + "0" + field.substring(i+1);
                    error=checkField(newField, valorIndice);
                }

            }
        }

        // newField holds the last variant tried, which is the passing one only when error is true.
        if (error) {
            fieldModified = newField;
            // replaceAll treats field as a regular expression and replaces every occurrence, not
            // only the one whose check digit was read.
            allString = allString.replaceAll(field, fieldModified);
        }

        return error;
    }
}
