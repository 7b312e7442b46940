/*
 * Builds an IdCloud_Connection by reflection, writing the context, images, delegate, data result
 * and configuration into its fields by name. It then gives the connection to a new
 * CallWebServiceTask and executes it, so a test reaches the web-service step without passing
 * processIdCloud's checks.
 */
package com.callenex.icarsdk.idCloudConnection;

import android.content.Context;

import java.lang.reflect.Field;

/** For tests that begin behind the licence check: what processIdCloud does once its checks pass (its task). */
public class BehindLicenceCheck {

    public static void processIdCloud(IdCloud_Configuration configuration, IdCloud_LocalImages images,
            IdCloud_Connection.IdCloud_Connection_Delegate delegate, IdCloud_DataResult dataResult, Context c) throws Exception {
        IdCloud_Connection connection = new IdCloud_Connection();
        Object[][] fields = {{"m_Context", c}, {"m_LocalImages", images}, {"m_Delegate", delegate},
                {"m_IdCloud_DataResult", dataResult}, {"m_IdCloud_Configuration", configuration}};
        for (Object[] f : fields) {
            // A renamed field makes getDeclaredField throw NoSuchFieldException, failing the
            // calling test.
            Field field = IdCloud_Connection.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(connection, f[1]);
        }
        IdCloud_Connection.CallWebServiceTask task = new IdCloud_Connection.CallWebServiceTask();
        task.connection = connection;
        task.execute();
    }
}
