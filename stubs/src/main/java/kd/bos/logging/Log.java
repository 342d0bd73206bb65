/*
 * Stand-in for the host platform: a logger. The plug-ins hold one and write nothing to it.
 */
package kd.bos.logging;

public class Log {
}
