/*
 * Changes how the app bar treats flings from a nested RecyclerView, so that an upward fling
 * starting at the top of the list can open a collapsed app bar.
 */
package ru.lorlalor.core.widget.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class AppBarBehavior extends AppBarLayout.Behavior{

    /**
     * CoordinatorLayout creates behaviors declared in layouts through this two-argument
     * constructor; the arguments are unused.
     */
    public AppBarBehavior(Context context, AttributeSet attrs) {
    }

    // An upward fling of a list already at its top is passed on as unconsumed so the app bar can expand
    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        if(target!=null){
            if(target instanceof RecyclerView){
                RecyclerView rv=(RecyclerView)target;
                // A negative velocityY is an upward fling, a negative Y means the bar is partly
                // scrolled off, and a false canScrollVertically in the negative direction means
                // the list is at its top.
                if(velocityY<0
                        &&child.getY()<0
                        && !rv.canScrollVertically(-100)){
                    return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, false);
                }
            }
        }
        // Every other fling is reported as already consumed by the target.
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, true);
    }
}
