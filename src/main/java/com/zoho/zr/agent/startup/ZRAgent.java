/*
 * Runs the post-installation steps, starts the log, then starts the communication service.
 */
package com.zoho.zr.agent.startup;

import com.calvodex.eum.util.EUMLog;
import com.zoho.zr.agent.communication.ZRAgentCommunicationService;

/** Starts the agent from its home: registration or configuration fetch, status checks, WMS. */
public class ZRAgent {

    public static void main(String[] args) throws Exception {
        // Runs before initializeLog, so any EUMLog lines from here reach standard output only.
        PostInstallationHandler.initialActions();
        EUMLog.initializeLog();
        ZRAgentCommunicationService service = new ZRAgentCommunicationService();
        // Registered before startServer, so a stop during startup still calls shutDown.
        Runtime.getRuntime().addShutdownHook(new Thread(service::shutDown));
        service.startServer(args);
    }
}
