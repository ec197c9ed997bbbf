/*
 * Singleton that keeps the current client agent and that agent's photo in the shared DataManager
 * instance. applyBranding writes both values and removeBranding sets both to null, so the two
 * fields are always written together.
 */
package org.vp.android.apps.search.common.helpers;

public class AgentBranding {
    private static final String _TAG = AgentBranding.class.getName();

    /**
     * Created once when the class loads; the private constructor keeps it the only instance
     * getInstance can return.
     */
    private static AgentBranding ourInstance = new AgentBranding();
    public static AgentBranding getInstance() {
        return ourInstance;
    }

    private AgentBranding() {}

    // -----------------------------------------------------------------------------------------
    // AgentBranding - removeBranding
    // -----------------------------------------------------------------------------------------
    public void removeBranding() {
        VPLog.d(_TAG, "--- Start removeBranding ---");
        DataManager.getInstance().setClientAgentImage(null);
        DataManager.getInstance().setClientAgent(null);

    } // AgentBranding - removeBranding


    // -----------------------------------------------------------------------------------------
    // AgentBranding - applyBranding
    // -----------------------------------------------------------------------------------------
    public void applyBranding(String cd_Agent, String photo) {
        VPLog.d(_TAG, "--- Start applyBranding ---");
        DataManager.getInstance().setClientAgent(cd_Agent);

        // A photo that fails StringHelper.isStringValid is stored as null, so an image left from
        // an earlier agent is not kept alongside the new agent code.
        if(StringHelper.isStringValid(photo)){
            DataManager.getInstance().setClientAgentImage(photo);
        }else {
            DataManager.getInstance().setClientAgentImage(null);
        }

    } // AgentBranding - applyBranding

}
