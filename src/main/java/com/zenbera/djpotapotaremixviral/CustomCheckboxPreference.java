/*
 * A CheckBoxPreference that changes only how its row is drawn: after the standard binding, the
 * title may wrap. Each constructor passes its arguments unchanged to the parent.
 */
package com.zenbera.djpotapotaremixviral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context ctxt, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(ctxt, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
    }

    public CustomCheckboxPreference(Context ctxt) {
        super(ctxt);
    }

    /**
     * super runs first so the title text is bound before single-line mode is turned off. A row
     * with no android.R.id.title view is left as bound.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Autorise le titre sur plusieurs lignes
        TextView view = (TextView)holder.findViewById(android.R.id.title);
        if (view != null) {
            view.setSingleLine(false);
        }
    }
}
