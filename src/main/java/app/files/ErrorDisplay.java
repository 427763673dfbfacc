/*
 * Shows an error inside a given view hierarchy: the message is logged and written into the command
 * and progress text views, the play controls and progress bar are hidden, and the OK action is
 * shown. The message can come from a string resource given by id or by name, from a RomException
 * whose message is used as a resource name, or from an exception's message plus its stack trace.
 */
package app.files;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import br.com.beltavel.msx2cas.R;

import app.file.error.RomException;

public class ErrorDisplay {
    public final View view;

    public ErrorDisplay(View view) {
        this.view = view;
    }

    public final void showErrorByName(String name) {
        // Looks up a string resource by name in the app's package; a name with no match gives id
        // 0, and getString then throws Resources.NotFoundException.
        int id = view.getResources().getIdentifier(name, "string", "br.com.beltavel.msx2cas");
        showErrorMessage(getString(id));
    }

    public void showErrorResId(int resId) {
        showErrorMessage(getString(resId));
    }

    /**
     * The exception message must be a string resource name, not display text.
     */
    public void showError(RomException e) {
        showErrorByName(e.getMessage());
    }

    public void showStackTrace(Exception e) {
        // The message comes first, then one stack frame per line; a null message appears as the
        // text "null".
        StringBuilder builder = new StringBuilder();
        builder.append(e.getMessage());
        builder.append("\n");

        for (StackTraceElement element : e.getStackTrace()) {
            builder.append(element);
            builder.append("\n");
        }

        showErrorMessage(builder.toString());
    }

    public final void showErrorMessage(String message) {
        Log.e("Convert/ErrorMessage", message);

        // Each optional view is checked for null first, so the same method serves layouts that
        // lack some of these views.
        if (findView(R.id.commandMsg) != null) {
            ((TextView) findView(R.id.commandMsg)).setText(message);
        }

        if (findView(R.id.progressMsg) != null) {
            ((TextView) findView(R.id.progressMsg)).setText(message);
        }

        if (findView(R.id.playLayout) != null) {
            findView(R.id.playLayout).setVisibility(View.GONE);
        }

        if (findView(R.id.action_play) != null) {
            findView(R.id.action_play).setVisibility(View.INVISIBLE);
        }

        if (findView(R.id.progressBar) != null) {
            findView(R.id.progressBar).setVisibility(View.GONE);
        }
        findView(R.id.action_ok).setVisibility(View.VISIBLE);
    }

    public final <T extends View> T findView(int id) {
        return view.findViewById(id);
    }

    public final String getString(int resId) {
        return view.getResources().getString(resId);
    }
}
