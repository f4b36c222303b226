/*
 * Stand-in for Eclipse CDT's CLICommand (no registry serves CDT): a GDB console command.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CLICommand<V extends MIInfo> {

	private final String fOperation;

	/**
	 * The context is dropped, whereas CDT's command keeps it.
	 */
	public CLICommand(Object context, String operation) {
		fOperation = operation;
	}

	public String getOperation() {
		return fOperation;
	}
}
