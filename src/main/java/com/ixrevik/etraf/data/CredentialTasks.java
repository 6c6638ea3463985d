/*
 * Moves CredentialDao calls off the calling thread by wrapping each one in a single-use AsyncTask.
 * Delete and save report nothing back. queryCredentials delivers its list to a callback from
 * onPostExecute, which AsyncTask runs on the main thread. As with any AsyncTask, execute must be
 * called from the main thread.
 */
package com.ixrevik.etraf.data;

import android.os.AsyncTask;

import com.ixrevik.etraf.billing.PaymentRecord;

import java.util.List;

import org.json.JSONObject;

public final class CredentialTasks {
    private static CredentialTasks instance = new CredentialTasks();

    private CredentialTasks() {
    }

    public static CredentialTasks getInstance() {
        return instance;
    }

    public void deleteCredential(int recordId) {
        new CredentialDeleteTask().execute(recordId);
    }

    /**
     * limit has the same meaning as in CredentialDao.queryCredentials: a SQL LIMIT string, or null
     * for all rows.
     */
    public void queryCredentials(String limit, CredentialQueryCallback callback) {
        new CredentialListTask(limit, callback).execute();
    }

    /**
     * The insert result stops inside CredentialSaveTask; no callback reports whether the row was
     * stored.
     */
    public void saveCredential(JSONObject credential) {
        new CredentialSaveTask().execute(credential);
    }

    public interface CredentialQueryCallback {
        void onQueryComplete(List<PaymentRecord> records);
    }

    private static class CredentialDeleteTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... integers) {
            CredentialDao.getInstance().deleteCredential(integers[0]);
            return null;
        }
    }

    private static class CredentialSaveTask extends AsyncTask<JSONObject, Void, Boolean> {
        @Override
        protected Boolean doInBackground(JSONObject... jsonObjects) {
            return CredentialDao.getInstance().insertCredential(jsonObjects[0]);
        }
    }

    public static class CredentialListTask extends AsyncTask<Void, Void, List<PaymentRecord>> {
        private final String limit;
        private final CredentialQueryCallback callback;

        public CredentialListTask(String limit, CredentialQueryCallback callback) {
            this.limit = limit;
            this.callback = callback;
        }

        @Override
        protected List<PaymentRecord> doInBackground(Void... voids) {
            return CredentialDao.getInstance().queryCredentials(limit);
        }

        @Override
        protected void onPostExecute(List<PaymentRecord> paymentRecords) {
            super.onPostExecute(paymentRecords);
            // A null callback is allowed, and the list is then dropped. The DAO never returns
            // null, so a callback always receives a list, possibly empty.
            if (callback != null) {
                callback.onQueryComplete(paymentRecords);
            }
        }
    }
}
