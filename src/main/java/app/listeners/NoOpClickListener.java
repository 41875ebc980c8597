/*
 * Dialog click listener whose onClick does nothing. The kind passed in is only kept in a public
 * field.
 */
package app.listeners;

import android.content.DialogInterface;

/**
 * No-op click handler for dialog buttons.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener{
    public final int kind;

    public NoOpClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {}
}
