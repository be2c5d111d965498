/*
 * Value object for one traceroute hop, holding the hostname, the IP, the round-trip time in
 * milliseconds and whether the hop answered. The hostname is its only field with a setter, and
 * implementing Serializable lets a hop be written as one object.
 */
package app.nettool;

import java.io.Serializable;

/**
 * 
 * <h3>Handles traceroute hops</h3>
 * 
 */
public class TracerouteHop implements Serializable
{
	private String hostname;
	private String ip;
	private float millis;
	private boolean b_reachable;

	public TracerouteHop(String hostname, String ip, float millis, boolean b_reachable)
	{
		this.hostname = hostname;
		this.ip = ip;
		this.millis = millis;
		this.b_reachable = b_reachable;
	}

	public String getHostname()
	{
		return this.hostname;
	}

	public String getIp()
	{
		return this.ip;
	}

	public float getMilliseconds()
	{
		return this.millis;
	}

	public boolean isReachable()
	{
		return this.b_reachable;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	@Override
	public String toString()
	{
		// Reachability is left out of this text.
		String str = "Traceroute : ";
		str += "\nHostname : " + this.hostname;
		str += "\nip : " + this.ip;
		str += "\nMilliseconds : " + this.millis;

		return str;
	}
}
