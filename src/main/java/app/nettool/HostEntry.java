/*
 * Plain holder pairing a host address with its display label.
 */
package app.nettool;

public class HostEntry
{
	public String address;
	public String label;
}
