/*
 * Sets the hooks of MivorioActivity for a top level screen, tracked as Dashboard, whose toolbar
 * becomes its action bar; subclasses still supply setContentView.
 */
package net.mivorio.dev130378.app158040;

/**
 * Base of the home screen: a top level screen with no parent.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * False keeps onCreate from showing the Up arrow and keeps the Home item from finishing the
     * screen.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
