/*
 * Stand-in for Eclipse CDT's IGDBControl service (no registry serves CDT): the called members only.
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public interface IGDBControl {

	Object getContext();

	<V extends MIInfo> void queueCommand(CLICommand<V> command, DataRequestMonitor<V> rm);
}
