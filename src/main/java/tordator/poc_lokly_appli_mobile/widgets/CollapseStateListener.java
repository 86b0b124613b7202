/*
 * Turns raw AppBarLayout offset callbacks into three coarse states (expanded, collapsed, in
 * between) and calls the abstract onStateChanged only when that state differs from the previous
 * one. Subclasses implement only onStateChanged; the offset handling is final.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.support.design.widget.AppBarLayout;

public abstract class CollapseStateListener implements AppBarLayout.OnOffsetChangedListener
{

    /**
     * Starts as idle, so a first offset that is partway scrolled produces no callback, while a
     * first offset of 0 reports expanded.
     */
    private int lastState = AppBarState.idleState;

    public static final class AppBarState {
		public static final int expandedState = 1;
		public static final int collapsedState = 2; 
		public static final int idleState = 3;
		
        private static final int[] states = new int[]{expandedState, collapsedState, idleState}; 
		/**
		 * Returns a copy, so callers cannot change the shared array.
		 */
		public static int[] getStates()
		{
			return states.clone();
		}
		
		protected AppBarState() {
		}
	};

    public abstract void onStateChanged(int state);

    @Override
    public final void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset)
    {
        // With a scroll range of 200, the offsets 0, 0, -50, -200 report expanded once, then idle,
        // then collapsed. Repeated states are ignored.
        if (verticalOffset == 0)
        {
        	if(lastState != AppBarState.expandedState)
        		onStateChanged(AppBarState.expandedState);
            lastState = AppBarState.expandedState;
        }
        else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange())
        {
        	if(lastState != AppBarState.collapsedState)
        		onStateChanged(AppBarState.collapsedState);
            lastState = AppBarState.collapsedState;
        } else
        {
        	if(lastState != AppBarState.idleState)
        		onStateChanged(AppBarState.idleState);
            lastState = AppBarState.idleState;
        }
    }
}
