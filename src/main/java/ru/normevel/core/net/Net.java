package ru.normevel.core.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Net {
	/**
	 * Null-aware equality: two nulls count as the same, one null as different, otherwise
	 * InetAddress.equals decides.
	 */
	public static boolean isSame(InetAddress network, InetAddress address) {
		if(isNull(network,false) && isNull(address,false)) {
			return true;
		} else if(isNull(network,false) && !isNull(address,false)) {
			return false;
		} else if(!isNull(network,false) && isNull(address,false)) {
			return false;
		}

		return network.equals(address);
	}

	public static InetAddress getMaskedIp(byte[] ip, byte[] mask, boolean network) {
		if(isNull(ip,true)) return null;
		if(isNull(mask,true)) return null;
		if(ip.length!=mask.length) return null;

		byte[] addr = new byte[ip.length];

		for(int i=0; i<ip.length; i++) {
			byte ipb = ip[i];
			byte mb  = mask[i];
			byte b;

			if(network) {
				b = (byte)(ipb&mb);
			} else {
				b = (byte)(ipb|mb);
			}

			addr[i] = b;
		}

		if(isNull(addr,true)) return null;

		try {
			return InetAddress.getByAddress(addr);
		} catch (Exception ex) {
			return null;
		}
	}

	public static Integer convertCidrToNetmaskInt(String cidr) {
		if(isNull(cidr,true)) return null;

		try {
			// For example, "24" gives bits 8 and -1 << 8, which is 0xFFFFFF00. Non-numeric text
			// lands in the catch and returns null.
			int bits = 32 - Integer.parseInt(cidr);
			// a shift by 32 would leave -1 unchanged, so a /0 prefix is handled separately
			return bits == 32 ? 0 : -1 << bits;
		} catch (Exception ex) {
			return null;
		}
	}

	public static InetAddress convertCidrToNetmaskStr(String cidr) {
		try {
			return getInetAddressMask(convertCidrToNetmaskInt(cidr));
		} catch (Exception ex) {
			return null;
		}
	}

	private static InetAddress getInetAddressMask(Integer mask) throws UnknownHostException {
		if (mask != null) {
			byte[] bytes = new byte[4];
			for (int i = 0; i < bytes.length; i++) {
				// Takes bytes most significant first, so 0xFFFFFF00 becomes 255.255.255.0.
				int p = mask >> ((bytes.length - i - 1) * 8);
				bytes[i] = (byte) ((p) & 0xFF);
			}
			return InetAddress.getByAddress(bytes);
		} else {
			return null;
		}
	}

	/**
	 * The raw list is read as Strings. Null or empty entries are skipped, and the first range that
	 * matches returns true.
	 */
	public static boolean containIp(List masks, String ipStr) {
		if(isNull(masks,true)) return false;
		if(isNull(ipStr,true)) return false;

		for(String mask:(List<String>)masks) {
			if(isNull(mask,true)) continue;

			if(containIp(mask, ipStr)) {
				return true;
			}
		}

		return false;
	}

	public static boolean containIp(String cidr, String ipStr) {
		if(isNull(cidr,true)) return false;
		if(isNull(ipStr,true)) return false;

		try {
			byte[][] data = parseMask(cidr);
			byte[] networkAddress = data[0];
			byte[] netmask = data[1];
			// getByName accepts a literal or a host name, which it resolves. Any parse or lookup
			// failure ends in the catch and returns false.
			byte[] ipAddress = InetAddress.getByName(ipStr).getAddress();

			if(isNull(networkAddress,true)) return false;
			if(isNull(netmask,true)) return false;
			if(isNull(ipAddress,true)) return false;

			return containIpInternal(networkAddress, netmask, ipAddress);
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean containIpInternal(byte[] networkAddress, byte[] netmask, byte[] ipAddress) {
		// Only equal lengths compare, so a 16-byte IPv6 address never matches the 4-byte netmask.
		if(networkAddress.length==netmask.length && netmask.length==ipAddress.length) {
			InetAddress maskedNetwork = getMaskedIp(networkAddress, netmask, true);
			InetAddress maskedIp      = getMaskedIp(ipAddress,      netmask, true);

			return isSame(maskedNetwork,maskedIp);
		} else {
			return false;
		}
	}

	private static byte[][] parseMask(String cidr) throws UnknownHostException {
		String[] cidrMask = parseMaskInternal(cidr);

		InetAddress networkAddress = InetAddress.getByName(cidrMask[0]);
		// A bad prefix yields null here, so getAddress below throws, and containIp catches that.
		InetAddress netmask = convertCidrToNetmaskStr(cidrMask[1]);

		byte[] networkBytes = networkAddress.getAddress();
		byte[] netBytes = netmask.getAddress();

		return new byte[][] {networkBytes,netBytes};
	}
	
	public static String[] parseMaskInternal(String cidr) {
		String splt[] = cidr.split("/");
		
		if(splt.length==1) {
			cidr = splt[0]+"/"+"24";
		}

		String[] checkCidrMask = new String[] {cidr};
		
		if(cidr.contains("/")) {
			checkCidrMask = cidr.split("/");
		} 
		
		return checkCidrMask;
	}

	public static boolean isNull(Object o, boolean checkEmpty) {
		if(o==null) return true;

		// Empty strings, Object arrays, maps and collections also count as null here. Primitive
		// arrays such as byte[] are not Object[] and never count as empty.
		if(checkEmpty) {
			if(o instanceof CharSequence) {
				CharSequence cs = (CharSequence)o;
				if(cs.length()==0) {
					return true;
				}
			} else if (o instanceof Object[]) {
				Object[] oo = (Object[])o;
				if(oo.length<1) {
					return true;
				}
			} else if (o instanceof Map) {
				Map m = (Map)o;
				if(m.isEmpty()) {
					return true;
				}
			} else if (o instanceof Collection) {
				Collection c = (Collection)o;
				if(c.isEmpty()) {
					return true;
				}
			}
		}

		return false;
	}

	
	public static void main(String[] args) throws UnknownHostException {
		InetAddress[] b=getBounds("194.152.40.0/23");
		
		System.out.println(b[0].getHostAddress()+" - "+b[1].getHostAddress());
	}
	
	public static InetAddress[] getBounds(String mask) throws UnknownHostException {
		String[] maskCidr = parseMaskInternal(mask);
		InetAddress networkAddress = InetAddress.getByName(maskCidr[0]);
		Integer networkMask = convertCidrToNetmaskInt(maskCidr[1]);
		
		InetAddress start = getMaskedIp(networkAddress.getAddress(), getInetAddressMask(networkMask).getAddress(), true);
		InetAddress end = getMaskedIp(networkAddress.getAddress(), getInetAddressMask(~networkMask).getAddress(), false);
		
		return new InetAddress[]{start,end};
	}
	
	
	public static long INET_ATON(InetAddress addr) throws Exception {
	    // The address bytes in network order; the class has no field that holds them as an int.
	    int addressValue = new BigInteger(addr.getAddress()).intValue();

	    return new BigInteger(Integer.toBinaryString(addressValue), 2).longValue();
	}
}
