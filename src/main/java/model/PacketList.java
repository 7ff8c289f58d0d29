package model;

import java.util.List;

/** An ordered list of packets, sent or received as one unit. */
public class PacketList {

	public final List<Packet> packets;

	public PacketList (List<Packet> packets)
	{
		this.packets = packets;
	}

	public List<Packet> getPackets ()
	{
		return packets;
	}
}
