/*
 * Saves and loads one object per named file in the app's private storage using Java serialization.
 * Writes need a Serializable object, and readObject returns whatever was stored, which the caller
 * must cast.
 */
package com.callenex.icarsdk.newCapture;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class InternalStorage {

    private InternalStorage() {

    }
    public static Object readObject(Context context, String name) throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput(name);
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            Object retorno = is.readObject();
            is.close();
            return retorno;
        } finally {
            // Runs even when ObjectInputStream fails on an empty or truncated file, so the file
            // handle is still closed.
            fis.close();
        }
    }


    public static void writeObject(Context context, String name,  Object object) throws IOException {
        FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.close();
        } finally {
            fos.close();
        }
    }
}
