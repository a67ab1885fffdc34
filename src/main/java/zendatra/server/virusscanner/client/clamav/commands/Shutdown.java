/*
 * Sends SHUTDOWN in the null-terminated form and accepts any reply, logging it at debug level.
 * COMMAND is a shared, stateless instance.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import zendatra.server.virusscanner.util.VirusScanTraceUtils;

/**
 * Asks the ClamAV daemon to shut down.
 *
 */
public final class Shutdown extends AbstractCommand<AbstractCommand.Void> {
	public static final Shutdown COMMAND = new Shutdown();
	public static final String CLAM_COMMAND = "SHUTDOWN";

	@Override
	public String getCommandName() {
		return CLAM_COMMAND;
	}

	@Override
	protected Format getCommandFormat() {
		return Format.Z_PREFIXED_NULL_TERMINATED;
	}

	@Override
	protected Void parseResponse(String responseString) {
		// Never throws: a null reply is logged as a plain shutdown message, and any other reply is
		// logged with its text.
		VirusScanTraceUtils.logDebug(null == responseString ? "ClamAV daemon shutdown"
				: "Response to ClamAV daemon shudown request: " + responseString);
		return Void.INSTANCE;
	}
}
