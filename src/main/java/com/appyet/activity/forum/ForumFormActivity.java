package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.family.affairs.R;

import app.core.helper.BackgroundTask;
import app.core.service.ForumRepository;
import app.core.util.ErrorLogger;

/**
 * A screen that sends a form to the forum of ARG_MODULE_ID: on success it returns result 1, when
 * the forum refuses it shows the forum's message and stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext app;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    /**
     * Shows the form; its button sends the texts of the given fields, in their order.
     */
    public void setUpForm(int layoutResId, final int... fieldIds) {
        setContentView(layoutResId);
        findViewById(R.id.submit).setOnClickListener(view -> {
            String[] values = new String[fieldIds.length];
            for (int i = 0; i < fieldIds.length; i++) {
                values[i] = ((EditText) findViewById(fieldIds[i])).getText().toString();
            }
            new SendTask().execute(values);
        });
    }

    /**
     * Sends the form in the background; a refusal throws ForumRepository.ForumException.
     */
    public abstract void send(String... values) throws Exception;

    public class SendTask extends BackgroundTask<String, Void, String> {
        @Override
        public String doInBackground(String... values) {
            try {
                send(values);
                return null;
            } catch (ForumRepository.ForumException ex) {
                return ex.getMessage();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return getString(R.string.standard_error_message);
            }
        }

        @Override
        public void onPostExecute(String error) {
            if (error == null) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                Toast.makeText(ForumFormActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
