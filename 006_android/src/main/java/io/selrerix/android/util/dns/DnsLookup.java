package io.selrerix.android.util.dns;

import io.selrerix.android.util.dns.model.DnsRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Asks a DNS server for a host's IPv4 addresses. The system property "selrerix.dns" (host or
 * host:port) replaces the server the caller names.
 */
public final class DnsLookup {
	private DnsLookup() {
	}

	/**
	 * The address records of host from the server; empty when it has none or does not answer.
	 */
	public static List<DnsRecord> query(String host, String server) {
		List<DnsRecord> records = new ArrayList<DnsRecord>();
		try {
			String setting = System.getProperty("selrerix.dns");
			if (setting != null && setting.length() > 0)
				server = setting;
			int colon = server.lastIndexOf(':');
			SimpleResolver resolver = new SimpleResolver(colon > 0 ? server.substring(0, colon) : server);
			if (colon > 0)
				resolver.setPort(Integer.parseInt(server.substring(colon + 1)));
			resolver.setTimeout(java.time.Duration.ofSeconds(3));
			Message query = Message.newQuery(Record.newRecord(Name.fromString(host, Name.root), Type.A, DClass.IN));
			query.getHeader().setFlag(Flags.RD);
			Message answer = resolver.send(query);
			if (answer.getRcode() != Rcode.NOERROR)
				return records;
			for (Record r : answer.getSection(Section.ANSWER))
				if (r instanceof ARecord)
					records.add(new DnsRecord(r.getName().toString(true), ((ARecord) r).getAddress().getHostAddress(), r.getTTL()));
		} catch (IOException e) {
			// no answer: no records
		}
		return records;
	}
}
