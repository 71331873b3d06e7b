/*
 * Opens a cash drawer off the UI thread: doInBackground opens the StarIOPort named by tcp, writes
 * a single byte, waits 1.5 seconds and releases the port. onPostExecute then hands the error text
 * and the caller's bundle to the context, which must implement DrawerResponse since onPreExecute
 * casts it.
 */
package com.melterio.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melterio.R;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

public class OpenCashDrawer extends AsyncTask<String, Integer, String> {

    private Context context;
    private Bundle bundle;
    private String tcp;

    public OpenCashDrawer(String tcp, Context context, Bundle bundle){
        this.tcp = tcp;
        this.context = context;
        this.bundle = bundle;
    }

    private DrawerResponse interfaceDrawer = null;

    @Override
    protected void onPreExecute() {
        interfaceDrawer = (DrawerResponse)context;
    }

    @Override
    protected String doInBackground(String... params) {
        // An empty result means the write went through; otherwise it holds the exception message
        // or, when that is empty, the failed_to_connect string.
        String error = "";
        StarIOPort port = null;

        try {

            port = StarIOPort.getPort(tcp, "", 10000, context);
            port.writePort(new byte[]{0x07}, 0, 1);

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {}

        } catch (StarIOPortException e ) {
            e.printStackTrace();
            if(!e.getMessage().isEmpty()){
                error = e.getMessage();
            }else{
                error = context.getResources().getString(R.string.failed_to_connect);
            }
        } finally {
            // Released on every path, a failed write included, so the next drawer open can take the port.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return error;
    }

    @Override
    protected void onPostExecute(String status) {
        // Runs on the UI thread; the bundle given to the constructor is passed back unchanged.
        interfaceDrawer.drawerUpdate(status,bundle);
    }


    public interface DrawerResponse{
        void drawerUpdate(String status, Bundle bundle);
    }

}
