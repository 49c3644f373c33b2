/*
 * Sends agent messages to the desktop tray, creating one icon on first use and reusing it after
 * that. The method is synchronized, so only one icon is ever added.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.util.EUMLog;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

/** Shows the agent's messages in the desktop's system tray; where there is none, logs them. */
public class AMUtilsTrayIcon
{
	private static TrayIcon trayIcon = null;

	public static synchronized void sendMessageToTray(String message) throws Exception
	{
		// Without a display or tray support, the message only goes to the log, in the [ Tray ]
		// form.
		if(GraphicsEnvironment.isHeadless() || !SystemTray.isSupported())
		{
			EUMLog.log("AGENT", "[ Tray ] " + message);
			return;
		}
		if(trayIcon == null)
		{
			trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().createImage(new byte[0]), "Agent");
			SystemTray.getSystemTray().add(trayIcon);
		}
		trayIcon.displayMessage("Agent", message, TrayIcon.MessageType.INFO);
	}
}
