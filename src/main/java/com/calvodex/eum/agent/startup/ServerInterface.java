/*
 * Lifecycle contract: start with command-line arguments, shut down, and report whether started.
 */
package com.calvodex.eum.agent.startup;

/** A service that the agent's start runs. */
public interface ServerInterface
{
	void startServer(String[] args) throws Exception;

	void shutDown();

	boolean isStarted();
}
