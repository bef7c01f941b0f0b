// Stand-in for the telephony API's (JTAPI) TerminalConnection: a call's link to one terminal,
// handed to incoming-call handlers. This program only passes it along, so it has no members.
package javax.telephony;

/**
 * JTAPI's real TerminalConnection declares getTerminal, getConnection, getState and answer; this
 * one declares none.
 */
public interface TerminalConnection {
}
