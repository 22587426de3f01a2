/*
 * Stand-in for the fleet back end the app talks to (not part of the app, and not the real server).
 * It keeps accounts, devices, fleet activation codes, per-account policies, trips, groups and awards
 * as records read from a data file (stubs/server/fleet-data.txt by default), changes them as the app's
 * requests ask, and answers in the formats the app parses:
 *   https://registration.fleet-service.example/vehicles8.php  register, log in, fleet sign-up
 *   https://phones.example/vehicles8.php                      trips and dashboard totals
 *   https://phones.example/competition.php                    groups and awards
 *   https://phones.example/competitionaction.php              leave, join, create, invite
 *   https://phones.vendor.example/dselect.php                 driver / passenger / other for a trip
 *   https://phones.example/policy.php                         the policy heartbeat (CellService.DoPolicyNow)
 * It listens on 127.0.0.1:443 (https, keystore from -Dfleetserver.keystore);
 * the host names reach it through the hosts file given as -Djdk.net.hosts.file.
 * Run alone (as root, from the project folder, after the build made target/tls/server.p12):
 *   java stubs/server/fleetserver/FleetServer.java [data file]
 * (-Dfleetserver.keystore=<p12> if the keystore is elsewhere.)
 */
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FleetServer {

	public static class Account {
		public int id;
		public String username, password, email;
		public int km;
		public final Map<Integer, String> policy = new HashMap<Integer, String>();
		public final List<String[]> awards = new ArrayList<String[]>();
	}

	public static class Device {
		public String name;
		public Account account;
		public int phoneUniqueId;
		/** The form fields of the last heartbeat this device sent, decoded; null before one. */
		public Map<String, String> lastHeartbeat;
	}

	public static class Trip {
		public int id;
		public Account account;
		public int driver;
		String[] row;
		final List<String> points = new ArrayList<String>();
		final List<String> events = new ArrayList<String>();
	}

	public static class Group {
		public int id;
		public String name, inviteCode, created;
		public Account owner;
		public boolean open;
		/** account -> {joined, can invite} */
		public final Map<Account, String[]> members = new LinkedHashMap<Account, String[]>();
		public final List<String> invites = new ArrayList<String>();
		final List<String[]> competitions = new ArrayList<String[]>();
	}

	private static FleetServer shared;

	private final Path dataFile;
	private String[] policyDefaults;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, String[]> fleetCodes = new HashMap<String, String[]>();
	private final Map<Integer, Trip> trips = new LinkedHashMap<Integer, Trip>();
	private final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();

	public FleetServer(Path dataFile) throws IOException {
		this.dataFile = dataFile;
		reset();
	}

	/** The one server of this JVM on 127.0.0.1:443, with the default data file. */
	public static synchronized FleetServer shared() {
		if (shared == null) {
			try {
				shared = new FleetServer(Paths.get(System.getProperty("fleetserver.data", "stubs/server/fleet-data.txt")));
				shared.listen();
			} catch (Exception e) {
				// The ports are held by another process: tests that need the server fail on their own.
				e.printStackTrace();
			}
		}
		return shared;
	}

	public static void main(String[] args) throws Exception {
		new FleetServer(Paths.get(args.length > 0 ? args[0] : "stubs/server/fleet-data.txt")).listen();
		System.out.println("fleet server listening on 127.0.0.1:443");
	}

	/**
	 * Binds the port once per JVM and makes this server answer it. Robolectric loads this
	 * class again in each sandbox, so the sockets are kept in the system properties (a JDK object
	 * every class loader sees) and the server that started last takes the requests.
	 */
	@SuppressWarnings("unchecked")
	public void listen() throws Exception {
		Properties props = System.getProperties();
		synchronized (props) {
			AtomicReference<HttpHandler> active = (AtomicReference<HttpHandler>) props.get("fleetserver.active");
			if (active == null) {
				final AtomicReference<HttpHandler> current = new AtomicReference<HttpHandler>(this::handle);
				HttpHandler handler = ex -> current.get().handle(ex);
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(System.getProperty("fleetserver.keystore", "target/tls/server.p12"))) {
					keys.load(in, "changeit".toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keys, "changeit".toCharArray());
				// The first provider's TLS: under Robolectric that is Conscrypt, where SunJSSE's engine fails.
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", handler);
				https.start();
				props.put("fleetserver.active", current);
			} else {
				active.set(this::handle);
			}
		}
	}

	/** Reloads every record from the data file. */
	public synchronized void reset() throws IOException {
		accounts.clear();
		devices.clear();
		fleetCodes.clear();
		trips.clear();
		groups.clear();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			switch (f[0]) {
				case "policydefaults":
					policyDefaults = Arrays.copyOfRange(f, 1, f.length);
					break;
				case "policy":
					accounts.get(f[1]).policy.put(Integer.parseInt(f[2]), f[3]);
					break;
				case "account":
					addAccount(Integer.parseInt(f[1]), f[2], f[3], f[4]).km = Integer.parseInt(f[5]);
					break;
				case "device":
					addDevice(f[1], accounts.get(f[2]), Integer.parseInt(f[3]));
					break;
				case "fleetcode":
					fleetCodes.put(f[1], new String[] { f[2], f[3] });
					break;
				case "trip":
					Trip t = new Trip();
					t.id = Integer.parseInt(f[1]);
					t.account = accounts.get(f[2]);
					t.driver = Integer.parseInt(f[11]);
					t.row = f;
					trips.put(t.id, t);
					break;
				case "point":
					trips.get(Integer.parseInt(f[1])).points.add(f[2] + "#" + f[3] + "#0");
					break;
				case "event":
					trips.get(Integer.parseInt(f[1])).events.add(String.join("(", Arrays.copyOfRange(f, 2, 7)));
					break;
				case "group":
					addGroup(Integer.parseInt(f[1]), f[2], f[3], accounts.get(f[4]), f[5]).open = f[6].equals("1");
					break;
				case "member":
					groups.get(Integer.parseInt(f[1])).members.put(accounts.get(f[2]), new String[] { f[3], f[4] });
					break;
				case "invite":
					groups.get(Integer.parseInt(f[1])).invites.add(f[2]);
					break;
				case "competition":
					groups.get(Integer.parseInt(f[2])).competitions.add(new String[] { f[1], f[3], f[4], f[5] });
					break;
				case "award":
					accounts.get(f[1]).awards.add(Arrays.copyOfRange(f, 2, 11));
					break;
				default:
					throw new IOException("unknown record: " + line);
			}
		}
	}

	public synchronized Account account(String username) {
		return accounts.get(username);
	}

	public synchronized Device device(String name) {
		return devices.get(name);
	}

	public synchronized Trip trip(int id) {
		return trips.get(id);
	}

	public synchronized Group group(String name) {
		for (Group g : groups.values())
			if (g.name.equals(name))
				return g;
		return null;
	}

	private Account addAccount(int id, String username, String password, String email) {
		Account a = new Account();
		a.id = id;
		a.username = username;
		a.password = password;
		a.email = email;
		accounts.put(username, a);
		return a;
	}

	private Device addDevice(String name, Account account, int phoneUniqueId) {
		Device d = new Device();
		d.name = name;
		d.account = account;
		d.phoneUniqueId = phoneUniqueId;
		devices.put(name, d);
		return d;
	}

	private Group addGroup(int id, String name, String inviteCode, Account owner, String created) {
		Group g = new Group();
		g.id = id;
		g.name = name;
		g.inviteCode = inviteCode;
		g.owner = owner;
		g.created = created;
		groups.put(id, g);
		return g;
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(eq < 0 ? pair : pair.substring(0, eq), URLDecoder.decode(value, "UTF-8"));
			}
			String reply = null;
			if (path.equals("/vehicles8.php") && "registration.fleet-service.example".equals(ex.getRequestHeaders().getFirst("Host")))
				reply = register(form);
			else if (path.equals("/vehicles8.php"))
				reply = trips(form);
			else if (path.equals("/competition.php"))
				reply = competition(form);
			else if (path.equals("/competitionaction.php"))
				reply = action(form);
			else if (path.equals("/dselect.php"))
				reply = driver(form);
			else if (path.equals("/policy.php"))
				reply = heartbeat(form);
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// The app inflates the trips, groups and policy replies when it asked for octet-stream;
			// it reads group-action replies as plain text whatever it asked for.
			if ("application/octet-stream".equals(ex.getRequestHeaders().getFirst("Accept")) && !path.equals("/competitionaction.php")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
					z.write(out);
				}
				out = zipped.toByteArray();
			}
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** confirm=3 register, 2 log in, 1 fleet sign-up with an activation code (entityID). */
	String register(Map<String, String> form) {
		String phone = form.getOrDefault("phone", "");
		String username = form.getOrDefault("username", "");
		String password = form.getOrDefault("password", "");
		Device device = devices.get(phone);
		Account account;
		String[] code = null;
		String ok;
		switch (form.getOrDefault("confirm", "")) {
			case "3":
				if (accounts.containsKey(username))
					return "0|5|";
				if (device != null)
					return "0|4|";
				int id = 0;
				for (Account a : accounts.values())
					id = Math.max(id, a.id);
				account = addAccount(id + 1, username, password, form.getOrDefault("email", ""));
				ok = "0|400|";
				break;
			case "2":
				account = accounts.get(username);
				if (account == null || !account.password.equals(password))
					return "0|3|";
				ok = "0|401|";
				break;
			case "1":
				code = fleetCodes.get(form.getOrDefault("entityID", ""));
				if (code == null)
					return "0|6|";
				if (!code[1].isEmpty() && !code[1].equals(phone))
					return "0|7|";
				account = accounts.get(code[0]);
				ok = "0|402|";
				break;
			default:
				return "0|0|";
		}
		if (device != null && device.account != account)
			return "0|4|";
		if (code != null)
			code[1] = phone;
		if (device == null) {
			int unique = 0;
			for (Device d : devices.values())
				unique = Math.max(unique, d.phoneUniqueId);
			addDevice(phone, account, unique + 1);
		}
		return ok;
	}

	/** Dashboard totals and the trip list of the device's account (or of the stored credentials). */
	String trips(Map<String, String> form) throws IOException {
		Device device = devices.get(form.getOrDefault("phone", ""));
		Account account = device != null ? device.account : accounts.get(form.getOrDefault("username", ""));
		if (account == null || (device == null && !account.password.equals(form.get("password"))))
			return "0|notregistered|";
		double distance = 0, driveScore = 0, phoneScore = 0;
		long minutes = 0;
		List<String> list = new ArrayList<String>();
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		for (Trip t : trips.values()) {
			if (t.account != account)
				continue;
			String[] r = t.row;
			distance += Double.parseDouble(r[7]);
			driveScore += Double.parseDouble(r[3]);
			phoneScore += Double.parseDouble(r[4]);
			try {
				minutes += (format.parse(r[6]).getTime() - format.parse(r[5]).getTime()) / 60000;
			} catch (java.text.ParseException e) {
				throw new IOException(e);
			}
			list.add(String.join(",", "0", r[3], r[4], r[5], r[6], r[7], String.join("*", t.points), r[8], r[9], r[10],
					r[5].split(" ")[0], Integer.toString(t.driver), r[1], String.join("@", t.events), r[12],
					r[13], r[14], r[15], r[16], r[17], r[18], r[19], Integer.toString(account.km)));
		}
		int n = Math.max(list.size(), 1);
		String totals = String.join(",", String.format(Locale.ROOT, "%.1f", distance), Long.toString(Math.round(phoneScore / n)),
				Long.toString(Math.round(driveScore / n)), Long.toString(minutes / 1440), Long.toString(minutes / 60 % 24),
				Long.toString(minutes % 60), Integer.toString(points(account)), Integer.toString(account.km));
		// The closing "0" keeps the trips field in place when the list is empty.
		return "0|ok|" + account.id + "|0|" + totals + "|" + String.join("^", list) + "|0|";
	}

	/** Award points that count toward the total. */
	int points(Account account) {
		int points = 0;
		for (String[] award : account.awards)
			if (!award[8].equals("0"))
				points += Integer.parseInt(award[7]);
		return points;
	}

	Account byPhoneUniqueId(String phoneUnq) {
		for (Device d : devices.values())
			if (Integer.toString(d.phoneUniqueId).equals(phoneUnq))
				return d.account;
		return null;
	}

	/** Groups the account is in (1), invited to (2) or may join (3), then its awards. */
	String competition(Map<String, String> form) {
		Account account = byPhoneUniqueId(form.get("phone_unq"));
		List<String> list = new ArrayList<String>();
		List<String> awards = new ArrayList<String>();
		for (int membership = 1; account != null && membership <= 3; membership++) {
			for (Group g : groups.values()) {
				if (membership != membership(g, account))
					continue;
				String[] member = g.members.get(account);
				String group = String.join(",", g.name, g.inviteCode, Integer.toString(g.id), member == null ? "0" : member[1],
						member == null ? "" : member[0], g.created, Integer.toString(membership), Integer.toString(g.owner.id));
				List<String> comps = new ArrayList<String>();
				for (String[] c : g.competitions)
					comps.add(String.join("^", c[0], c[1], c[2], c[3], Integer.toString(member == null ? -1 : rank(g, account, c[1])),
							Integer.toString(g.members.size())));
				list.add(comps.isEmpty() ? group : group + "," + String.join("$", comps));
			}
		}
		if (account != null) {
			for (String[] a : account.awards) {
				Group g = groups.get(Integer.parseInt(a[3]));
				awards.add(String.join("~", a[0], a[1], a[2], a[3], g == null ? "" : g.name, a[4], a[5], a[6], a[7], a[8]));
			}
		}
		return "0|" + String.join("*", list) + "|" + String.join("*", awards) + "|0|0|";
	}

	int membership(Group g, Account account) {
		if (g.members.containsKey(account))
			return 1;
		for (String target : g.invites) {
			if (target.equalsIgnoreCase(account.email) || target.equals(account.username))
				return 2;
			Device d = devices.get(target);
			if (d != null && d.account == account)
				return 2;
		}
		return g.open ? 3 : 0;
	}

	/** 1 + the number of members with a better score of the competition's type. */
	int rank(Group g, Account account, String type) {
		int rank = 1;
		for (Account other : g.members.keySet())
			if (score(other, type) > score(account, type))
				rank++;
		return rank;
	}

	double score(Account account, String type) {
		if (!type.equals("1") && !type.equals("2"))
			return points(account);
		double sum = 0;
		int n = 0;
		for (Trip t : trips.values()) {
			if (t.account == account) {
				sum += Double.parseDouble(t.row[type.equals("1") ? 3 : 4]);
				n++;
			}
		}
		return n == 0 ? 0 : sum / n;
	}

	/** fval 1 leave, 4 join by code, 5 create, 6 invite by phone, 7 invite by email. */
	String action(Map<String, String> form) {
		Account account = byPhoneUniqueId(form.get("phone_unq"));
		if (account == null) {
			account = accounts.get(form.getOrDefault("username", ""));
			if (account != null && !account.password.equals(form.get("password")))
				account = null;
		}
		if (account == null)
			return "0|0|";
		String text = form.getOrDefault("text", "");
		Group group = groups.get(Integer.parseInt(form.getOrDefault("fgroupID", "0")));
		switch (form.getOrDefault("fval", "")) {
			case "1":
				return group != null && group.members.remove(account) != null ? "0|1|" : "0|0|";
			case "4":
				for (Group g : groups.values()) {
					if (g.inviteCode.equals(text) && (group == null || group == g)) {
						g.members.putIfAbsent(account, new String[] { LocalDate.now().toString(), g.owner == account ? "1" : "0" });
						return "0|1|";
					}
				}
				return "0|-2|";
			case "5":
				int id = 0;
				String code = form.getOrDefault("inviteCode", "");
				for (Group g : groups.values()) {
					if (g.name.equalsIgnoreCase(text))
						return "0|-5|";
					if (g.inviteCode.equals(code))
						return "0|-6|";
					id = Math.max(id, g.id);
				}
				Group created = addGroup(id + 1, text, code.isEmpty() ? "G" + (id + 1) : code, account, LocalDate.now().toString());
				created.members.put(account, new String[] { created.created, "1" });
				return "0|1|";
			case "6":
			case "7":
				String[] member = group == null ? null : group.members.get(account);
				if (member == null || !member[1].equals("1"))
					return "0|0|";
				group.invites.add(text);
				return "0|1|";
			default:
				return "0|0|";
		}
	}

	/** choice 1 driver, 2 passenger, 3 other. */
	String driver(Map<String, String> form) {
		Trip trip = trips.get(Integer.parseInt(form.getOrDefault("t", "0")));
		if (trip == null)
			return "0|0|";
		String choice = form.getOrDefault("choice", "");
		trip.driver = choice.equals("1") ? 1 : choice.equals("2") ? -1 : 0;
		return "0|1|";
	}

	/** Stores the upload and answers with the account's full policy, or -4 (not registered). */
	String heartbeat(Map<String, String> form) {
		String unique = form.getOrDefault("phone_unq", "0");
		Device device = null;
		for (Device d : devices.values())
			if (!unique.equals("0") && Integer.toString(d.phoneUniqueId).equals(unique))
				device = d;
		if (device == null)
			device = devices.get(form.getOrDefault("phone", ""));
		if (device == null)
			return "cellcon|-4|";
		device.lastHeartbeat = form;
		String[] policy = policyDefaults.clone();
		for (Map.Entry<Integer, String> e : device.account.policy.entrySet())
			policy[e.getKey()] = e.getValue();
		policy[270] = Integer.toString(device.phoneUniqueId);
		return "cellcon|" + String.join("|", policy) + "|";
	}
}
