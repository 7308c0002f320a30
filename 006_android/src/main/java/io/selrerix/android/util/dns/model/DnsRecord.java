package io.selrerix.android.util.dns.model;

/**
 * An address record of a DNS answer.
 */
public final class DnsRecord {
	private final String name;
	private final String address;
	private final long ttl;

	public DnsRecord(String name, String address, long ttl) {
		this.name = name;
		this.address = address;
		this.ttl = ttl;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return name + " " + ttl + " A " + address;
	}
}
