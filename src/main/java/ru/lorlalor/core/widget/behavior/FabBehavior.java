/*
 * Controls a floating action button's visibility from its position and from sibling views found by
 * id in the CoordinatorLayout: the toolbar, an activate button and an input field. Both callbacks
 * apply the same visibility rule. onDependentViewChanged also hides or shows the keyboard for the
 * input field.
 */
package ru.lorlalor.core.widget.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.R;

public class FabBehavior extends FloatingActionButton.Behavior{

    /**
     * Lets CoordinatorLayout create this behavior from a layout; the arguments are unused.
     */
    public FabBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // These lookups assume the parent holds toolbar and activateButton; if one is missing, the
        // calls below fail.
        Toolbar toolbar=(Toolbar)parent.findViewById(R.id.toolbar);
        Button button=(Button)parent.findViewById(R.id.activateButton);
        // The button hides while its Y is less than the toolbar height. Otherwise it shows only
        // while the activate button is INVISIBLE, and a GONE or VISIBLE activate button hides it.
        if(child.getY()<toolbar.getHeight()){
            child.setVisibility(View.INVISIBLE);
        }else if(button.getVisibility()== View.INVISIBLE){
            child.setVisibility(View.VISIBLE);
        }else {
            child.setVisibility(View.INVISIBLE);
        }
        // Visibility is set as a side effect; whether the view counts as a dependency is still
        // decided by the superclass.
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        Toolbar toolbar=(Toolbar)parent.findViewById(R.id.toolbar);
        TextView tvInputCode=(TextView)parent.findViewById(R.id.tvInputCode);
        Button button=(Button)parent.findViewById(R.id.activateButton);
        if(child.getY()<toolbar.getHeight()){
            child.setVisibility(View.INVISIBLE);
            // Moving under the toolbar also closes the keyboard, while the other branches reopen
            // it only if the input field has focus.
            AppUtils.hideKeyboard(parent.getContext(), tvInputCode);
        }else if(button.getVisibility()== View.INVISIBLE){
            child.setVisibility(View.VISIBLE);
            if(tvInputCode.hasFocus())AppUtils.showKeyBoard(parent.getContext(), tvInputCode);
        }else {
            child.setVisibility(View.INVISIBLE);
            if(tvInputCode.hasFocus())AppUtils.showKeyBoard(parent.getContext(), tvInputCode);
        }

        return super.onDependentViewChanged(parent, child, dependency);
    }
}
