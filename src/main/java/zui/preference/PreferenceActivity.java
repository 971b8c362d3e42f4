/*
 * Hosts preference screens, switching to a custom single-pane layout when the inherited activity
 * has no headers and no fragment was named in the intent. A reflection helper bound to the
 * activity in onCreate reads the header list, and onDestroy unbinds it. In single-pane mode an
 * optional button bar is built from intent extras, and getNextButton, hasNextButton and
 * setListFooter answer from this layout; otherwise they defer to the superclass.
 */
package zui.preference;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.List;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.ReflectClass;

public class PreferenceActivity extends android.preference.PreferenceActivity {
    /**
     * Created and bound in onCreate, unbound in onDestroy.
     */
    private ReflectPreferenceActivity reflector;
    private Button nextButton;
    /**
     * Set only in onCreate, when the single-pane layout is chosen; it then decides which button
     * and footer every override uses.
     */
    private boolean isSinglePane;
    private FrameLayout listFooterContainer;

    /**
     * In single pane this is the button from this class's layout, and it stays null unless the
     * button bar extra was set. Otherwise the framework's own button is used.
     */
    @Override
    protected Button getNextButton() {
        if (isSinglePane) {
            return nextButton;
        } else {
            return super.getNextButton();
        }
    }

    @Override
    protected boolean hasNextButton(){
        if (isSinglePane) {
            return nextButton != null;
        } else {
            return super.hasNextButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reflector = new ReflectPreferenceActivity();
        reflector.setRealObject(this);
        String show_fragment = getIntent().getStringExtra(":android:show_fragment");
        // A null list keeps the framework layout, as does any header or a show_fragment extra.
        List<Header> headers = reflector.getHeaders();
        // Single pane needs all three: a list, that list empty, and no fragment named. Example:
        // zero headers and no extra picks the custom layout; one header, or a fragment name, keeps
        // the framework's.
        if(headers != null && (headers.size() == 0 && show_fragment == null)){
            setContentView(R.layout.preference_list_content_single_zui);
            // Kept for setListFooter, which in single pane adds footers here.
            listFooterContainer = (FrameLayout)findViewById(R.id.list_footer);
            isSinglePane = true;

            Intent intent = getIntent();
            // The button bar and everything below are set up only on request; without this extra
            // nextButton stays null.
            if (intent.getBooleanExtra("extra_prefs_show_button_bar", false)) {
                View buttonBar = findViewById(R.id.button_bar);
                buttonBar.setVisibility(View.VISIBLE);

                final Button backButton = (Button) findViewById(R.id.back_button);
                // Labels come from the platform's own string resources, looked up by name.
                backButton.setText(CommonUtils.getAndroidInternalResString("back_button_label"));
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back cancels, while skip and next both finish with RESULT_OK, so a
                        // caller cannot tell those two apart by result code.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                final Button skipButton = (Button) findViewById(R.id.skip_button);
                skipButton.setText(CommonUtils.getAndroidInternalResString("skip_button_label"));
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                nextButton = (Button) findViewById(R.id.next_button);
                nextButton.setText(CommonUtils.getAndroidInternalResString("next_button_label"));
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });

                // Present but empty text hides the button, non-empty text replaces the label, and
                // an absent extra leaves the platform label.
                if (intent.hasExtra("extra_prefs_set_next_text")) {
                    String buttonText = intent.getStringExtra("extra_prefs_set_next_text");
                    if (TextUtils.isEmpty(buttonText)) {
                        nextButton.setVisibility(View.GONE);
                    } else {
                        nextButton.setText(buttonText);
                    }
                }
                if (intent.hasExtra("extra_prefs_set_back_text")) {
                    String buttonText = intent.getStringExtra("extra_prefs_set_back_text");
                    if (TextUtils.isEmpty(buttonText)) {
                        backButton.setVisibility(View.GONE);
                    } else {
                        backButton.setText(buttonText);
                    }
                }
                // Skip is only ever made visible here; without the extra it keeps the visibility
                // the layout gives it.
                if(intent.getBooleanExtra("extra_prefs_show_skip", false)){
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(reflector != null){
            // The holder is static and shared, so clearing it drops its reference to this
            // activity.
            reflector.setRealObject(null);
        }
    }

    @Override
    public void setListFooter(View view) {
        if(isSinglePane){
            // Only one footer is kept: each call replaces the previous one, stretched to full
            // width at its own height.
            listFooterContainer.removeAllViews();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            listFooterContainer.addView(view, lp);
        }else{
            super.setListFooter(view);
        }
    }

    /**
     * Every instance forwards to one static holder, so setRealObject and getHeaders act on
     * whichever activity last bound it, not on the instance they are called through.
     */
    private static class ReflectPreferenceActivity extends ReflectClass{
        private static ReflectPreferenceActivity instance = new ReflectPreferenceActivity();

        public ReflectPreferenceActivity(){
            super("android.preference.PreferenceActivity");
        }

        public List<Header> getHeaders(){
            return instance.invokeInstanceMethod("getHeaders", new Class[0], List.class);
        }

        protected Button getNextButton2(){
            return instance.invokeInstanceMethod("getNextButton", new Class[0], Button.class);
        }

        protected boolean hasNextButton2(){
            return instance.invokeInstanceMethod("hasNextButton", new Class[0], boolean.class);
        }

        @Override
        public void setRealObject(Object object){
            instance.mRealObject = object;
        }
    }
}
