/*
 * Keeps employee clock-in rows in the local clock table in step with a shared Firebase list of
 * open clock-ins and with a web service. The two-argument constructor points mDatabaseReference at
 * "<sync key>/<outletID>/employees". syncOperation pushes one local row there, and
 * updateMultiSyncEmployee applies a remote ClockIn to the local table and tells the Home screen's
 * clockAdapter. compareEmployeesWithSnapshot drops local open rows, meaning rows whose fldOut is
 * empty, when their user is absent remotely. clockSyncToWS posts a row to the web service and sets
 * its fldSent to 1 on success.
 */
package com.melterio.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melterio.data.PosandroBase;
import com.melterio.models.ClockIn;
import com.melterio.service.ServiceAPI;
import com.melterio.ui.Home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MultiSyncEmployee {
    private static final String TAG = MultiSyncEmployee.class.getCanonicalName();
    private Context context;
    /**
     * Root segment of the Firebase path, and an empty value turns syncOperation into a plain local
     * read. The one-argument constructor leaves it and mDatabaseReference null, so syncOperation
     * needs the two-argument constructor.
     */
    private String multipleDeviceSyncing;
    /**
     * Column set used by every clock query here; columns are looked up by name, so their order
     * does not matter.
     */
    private String[] projectionsClockIns = {"_id","fldUserID","fldName","fldIn","fldOut","fldPushID"};
    private DatabaseReference mDatabaseReference;

    public MultiSyncEmployee(Context context){
        this.context = context;
    }

    public MultiSyncEmployee(Context context, String multipleDeviceSyncing){
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.multipleDeviceSyncing = multipleDeviceSyncing;
        int outletID = prefs.getInt("outletID",0);
        // outletID defaults to 0 when the preference is missing; for example key "sync" and outlet
        // 3 give the path "sync/3/employees".
        mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(multipleDeviceSyncing+"/"+outletID+"/employees");
    }

    public void updateMultiSyncEmployee(ClockIn in){
        // A local row matches only if both the user id and the push id agree; the push id goes in
        // as a bound argument, the user id is concatenated as a number.
        String where = "fldUserID="+in.getUid()+" AND fldPushID=?";
        String[] whereArgs = {String.valueOf(in.getPushID())};
        ContentResolver cr = context.getContentResolver();
        Uri CONTENT_URI_CLOCK = PosandroBase.Clock.CONTENT_URI;
        Cursor cur = cr.query(CONTENT_URI_CLOCK,projectionsClockIns,where,whereArgs,null);
        Uri uri;
        long keyID;

        ContentValues values = new ContentValues();

        values.put("fldUserID",in.getUid());
        values.put("fldName",in.getName());
        values.put("fldIn",in.getIn());
        values.put("fldOut",in.getOut());
        values.put("fldPushID",in.getPushID());

        // Only the first matching row is updated, and the passed ClockIn takes that row's local
        // id.
        if (cur!=null && cur.moveToFirst()) {

            keyID = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            in.setId(keyID);
            uri = ContentUris.withAppendedId(PosandroBase.Clock.CONTENT_ID_URI_BASE,
                    keyID);
            // The adapter is told only when a row actually changed; a non-empty out time means the
            // employee clocked out, so the adapter gets just the user id instead of the whole
            // record.
            if (context.getContentResolver().update(uri, values,null,null) > 0){
                //UPDATE ok and notify with new data
                if (!in.getOut().isEmpty()){
                    //Employee Clock Out
                    ((Home) context).clockAdapter.clockOutEmployee(in.getUid());
                }else{
                    ((Home) context).clockAdapter.clockInChanged(in);
                }
            }
            cur.close();
        }else{
            //CREATE new record
            if (cur!=null) cur.close();
            // New rows start with fldSent 0; clockSyncToWS sets it to 1 once the web service
            // accepts the row.
            values.put("fldSent",0);
            uri = context.getContentResolver().insert(CONTENT_URI_CLOCK,values);

            // A null insert result leaves the ClockIn without an id and the adapter untouched.
            if (uri!=null){
                keyID = ContentUris.parseId(uri);
                in.setId(keyID);
                ((Home) context).clockAdapter.clockInEmployee(in);
            }

        }
    }

    /**
     * Returns open clock-ins in _id order, or an empty list; fldOut is not read, so each returned
     * ClockIn keeps its default out value.
     */
    public List<ClockIn> getClockIns(){
        List<ClockIn> clockIns = new ArrayList<>();
        String where = "fldOut=''";
        ContentResolver cr = context.getContentResolver();
        Uri CONTENT_URI_CLOCK = PosandroBase.Clock.CONTENT_URI;
        Cursor cur = cr.query(CONTENT_URI_CLOCK,projectionsClockIns,where,null,"_id");
        if (cur != null && cur.moveToFirst()){
            while ( !cur.isAfterLast() ) {
                ClockIn clockIn = new ClockIn();
                clockIn.setId(cur.getLong(cur.getColumnIndexOrThrow("_id")));
                clockIn.setUid(cur.getLong(cur.getColumnIndexOrThrow("fldUserID")));
                clockIn.setName(cur.getString(cur.getColumnIndexOrThrow("fldName")));
                clockIn.setIn(cur.getString(cur.getColumnIndexOrThrow("fldIn")));
                clockIn.setPushID(cur.getString(cur.getColumnIndexOrThrow("fldPushID")));
                clockIns.add(clockIn);
                cur.moveToNext();
            }
        }
        if (cur != null) cur.close();
        return clockIns;
    }

    /**
     * Always returns a ClockIn; when no row has that id its fields stay at the model's defaults.
     */
    private ClockIn getClockIn(long clockInID){
        Uri CONTENT_URI_CLOCK = ContentUris.withAppendedId(PosandroBase.Clock.CONTENT_ID_URI_BASE, clockInID);
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(CONTENT_URI_CLOCK,projectionsClockIns,null,null,"_id");
        ClockIn clockIn = new ClockIn();
        if (cur != null && cur.moveToFirst()){
                clockIn.setId(cur.getLong(cur.getColumnIndexOrThrow("_id")));
                clockIn.setUid(cur.getLong(cur.getColumnIndexOrThrow("fldUserID")));
                clockIn.setName(cur.getString(cur.getColumnIndexOrThrow("fldName")));
                clockIn.setIn(cur.getString(cur.getColumnIndexOrThrow("fldIn")));
                clockIn.setOut(cur.getString(cur.getColumnIndexOrThrow("fldOut")));
                clockIn.setPushID(cur.getString(cur.getColumnIndexOrThrow("fldPushID")));
        }
        if (cur != null) cur.close();
        return clockIn;
    }

    //Sync CLock In/out to WS
    public void clockSyncToWS(int auth_id, final ClockIn clock){

        // "id" carries auth_id, not the local row id; the row to mark as sent is taken from
        // clock.id in the callback.
        Map<String, String> data = new HashMap<String, String>();
        data.put("id",auth_id+"");
        data.put("user_id",clock.getUid()+"");
        data.put("name",clock.getName());
        data.put("in",clock.getIn());
        data.put("out",clock.getOut());

        // enqueue runs the request off the calling thread and the callbacks below run later, so
        // this method returns before the row is marked.
        Call<Object> call = ServiceAPI.getServiceAPIClient(null).clockSync(data);

        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Log.e(TAG, response.raw().networkResponse().toString());
                // Only a successful HTTP status marks the row sent; any other status, like a
                // failure, leaves fldSent at 0.
                if (response.isSuccessful()){

                    ContentValues values = new ContentValues();
                    values.put("fldSent",1);
                    Uri uri = ContentUris.withAppendedId(PosandroBase.Clock.CONTENT_ID_URI_BASE,
                            clock.id);
                    context.getContentResolver().update(uri, values,null,null);

                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });

    }

    /**
     * Loads the local row, gives it a push id if it has none, writes it to Firebase and returns it
     * with the push id filled in.
     */
    public ClockIn syncOperation(long clockInID){
        ClockIn clockIn = getClockIn(clockInID);

        if (!multipleDeviceSyncing.isEmpty()){

            //create PushID when it not exists
            if(clockIn.getPushID().isEmpty()){
                // push().getKey() only generates a unique child key on the client; storing it in
                // fldPushID makes later syncs of this row write to the same child, and it is the
                // key updateMultiSyncEmployee matches on.
                String pushID = mDatabaseReference.push().getKey();
                clockIn.setPushID(pushID);
                ContentValues values = new ContentValues();
                values.put("fldPushID", clockIn.getPushID());
                Uri uri = ContentUris.withAppendedId(PosandroBase.Clock.CONTENT_ID_URI_BASE,clockInID);
                context.getContentResolver().update(uri,values,null,null);
            }

            //update/create employee on FIREBASE
            mDatabaseReference.child(clockIn.getPushID()).setValue(clockIn);

            // A clocked-out record is written and then removed, so the shared list keeps only open
            // clock-ins.
            if(!clockIn.getOut().isEmpty()){
                //delete employee in FIREBASE
                mDatabaseReference.child(clockIn.getPushID()).removeValue();
            }

        }

        return clockIn;

    }

    /**
     * Matches by user id only: each open local row is kept if any snapshot child has the same uid,
     * whatever its push id.
     */
    public void compareEmployeesWithSnapshot(DataSnapshot dataSnapshot){
        //delete LOCAL open clocks whose employee does not exist in FIREBASE
        String where = "fldOut=''";
        ContentResolver cr = context.getContentResolver();
        Uri CONTENT_URI_CLOCK = PosandroBase.Clock.CONTENT_URI;
        Cursor cur = cr.query(CONTENT_URI_CLOCK,projectionsClockIns,where,null,"_id");

        List<Long> clockIDs = new ArrayList<>();

        if (cur != null && cur.moveToFirst() ) {
            while (!cur.isAfterLast()) {
                long keyID = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                long uid = cur.getLong(cur.getColumnIndexOrThrow("fldUserID"));

                boolean empFound = false;
                for (DataSnapshot dt : dataSnapshot.getChildren()) {
                    // A child with no value gives null and is skipped.
                    ClockIn in = dt.getValue(ClockIn.class);
                    if(in!=null&&in.getUid() ==uid) {
                        empFound = true;
                    }
                }

                if (!empFound) {
                    clockIDs.add(keyID);
                }

                cur.moveToNext();
            }

            cur.close();

            // Rows are deleted only after the cursor is closed, so the cursor never walks a table
            // it is changing; with an empty snapshot every open row is deleted.
            for (Long clockID : clockIDs){
                deleteClockByID(clockID);
            }
        } else if (cur != null) {
            cur.close();
        }
    }

    private void deleteClockByID(long CLOCK_KEY_ID){
        Uri uri = ContentUris.withAppendedId(PosandroBase.Clock.CONTENT_ID_URI_BASE,
                CLOCK_KEY_ID);
        context.getContentResolver().delete(uri, null, null);
    }

}
