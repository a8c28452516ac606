/*
 * Shows a screen without a title bar where the user edits the title of one media list, then posts
 * a MediaListEvent with the intent's "id" and the edited text on the default EventBus. onCreate
 * reads the extras, fills the field with the cursor at the end, and wires the save button, the
 * dismiss button and the keyboard action. Saving by button or by keyboard action posts the event
 * and then closes through onBackPressed. onStart raises the keyboard after a delay, and onStop
 * hides it again.
 */
package fm.whistle;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import fm.whistle.event.MediaListEvent;
import fm.whistle.remote.R;
import fm.whistle.view.IconButton;

import org.greenrobot.eventbus.EventBus;

public class MediaListEditActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, since bundle is read below without a null check.
        Bundle bundle = getIntent().getExtras();
        // requestWindowFeature has to run before setContentView, because window features cannot be
        // requested once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.anim_enter_bottom,R.anim.anim_leave_bottom);

        setContentView(R.layout.activity_media_list_edit);

        id = bundle.getString("id");
        title = bundle.getString("title");

        saveButton = (IconButton) findViewById( R.id.save_button);
        dismissButton = (IconButton) findViewById(R.id.dismiss_button);
        titleText = (EditText) findViewById(R.id.title_text);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the field's current text, not the title it opened with; the id goes back
                // unchanged.
                EventBus.getDefault().post(new MediaListEvent(id, titleText.getText().toString()));
                onBackPressed();
            }
        });
        titleText.setText(title);
        // Putting the selection at the text's length moves the cursor after the last character:
        // for a title of 9 characters it sits at 9, so typing appends.
        Spannable txt = titleText.getText();
        if(txt != null) {
            Selection.setSelection(txt, txt.length());
        }
        titleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is reported for a plain Enter key, and IME_ACTION_DONE for the soft
                // keyboard's done key; both save.
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    // A hardware Enter can reach this listener for both key down and key up, and
                    // this flag stops the second call from posting a second event.
                    if (eventTriggered) {
                        return true;
                    }
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    EventBus.getDefault().post(new MediaListEvent(id, titleText.getText().toString()));
                    onBackPressed();
                    // Never reset, so only one save per activity instance comes from this path;
                    // the save button neither reads nor sets the flag.
                    eventTriggered = true;
                    return true;
                }
                return false;
            }
        });
    }

    public void finish() {
        super.finish();
        // Called after super.finish so that the closing transition uses this animation pair.
        overridePendingTransition(R.anim.anim_enter_bottom,R.anim.anim_leave_bottom);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both tasks run 300 ms after onStart. The dismiss icon turns to 45 degrees over 200 ms, then
        // the title field takes focus and the soft keyboard is shown.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                dismissButton.animate()
                        .setDuration(200)
                        .rotation(45);
            }
        }, 300);
        new Handler().postDelayed(new Runnable() {

            public void run() {
                titleText.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(titleText, 0);
            }
        }, 300);
    }

    @Override
    public void onStop() {
        super.onStop();
        // getCurrentFocus is null when no view has focus, and then there is no keyboard window to
        // hide.
        View view = getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private String id;
    private String title;
    boolean eventTriggered = false;

    IconButton saveButton;
    IconButton dismissButton;
    EditText titleText;
}
