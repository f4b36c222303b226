/*
 * Stand-in for Eclipse CDT's MIInfo (no registry serves CDT): the result of a GDB command.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Empty, whereas CDT's MIInfo wraps the MI output.
 */
public class MIInfo {
}
