/*
 * Stand-in for the game's score server, which is not rebuilt here. The game posts to it over HTTPS,
 * so the stand-in is also the proxy that the game's JVM is pointed at: it listens on 127.0.0.1
 * (port 8080, or the first argument), answers each CONNECT and carries its bytes to its own HTTPS
 * server. That server's key pair, for the game's score server host, is made by the JDK's keytool in
 * target/scoreserver.p12 (password "changeit"), which is also the trust store to give the game. It
 * takes the form POSTed to /rxapi.php, keeps in memory the scores and achievements it is sent,
 * prints each request, and answers "000 " and a short text, or an error code for a request without
 * gid, cid, cpw or req. Run it with: java ScoreServer.java [port]
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ScoreServer
{
	private static final Map<String, List<Integer>> scores = new HashMap<>();
	private static final Map<String, List<String>> achievements = new HashMap<>();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		serve(port, tls("target/scoreserver.p12"), exchange ->
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			String reply = answer(body);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + reply);
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		System.out.println("score server behind the proxy on 127.0.0.1:" + port);
	}

	/** An HTTPS server for /rxapi.php behind a proxy on the given loopback port (0: any); returns the proxy's port. */
	static int serve(int port, SSLContext tls, HttpHandler handler) throws IOException
	{
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/rxapi.php", handler);
		server.start();
		return tunnel(port, server.getAddress().getPort());
	}

	/** Keys and trust from the given key store, which keytool makes first for the score server's host if it is missing. */
	static SSLContext tls(String keyStore) throws Exception
	{
		char[] password = "changeit".toCharArray();
		if (!new File(keyStore).exists())
		{
			new File(keyStore).getAbsoluteFile().getParentFile().mkdirs();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "score", "-dname", "CN=www.rumblex.com", "-ext", "SAN=dns:www.rumblex.com", "-validity", "3650",
				"-storepass", new String(password), "-keystore", keyStore).inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return tls;
	}

	/** A proxy on the given loopback port (0: any) that carries each CONNECT to the target port; returns its port. */
	private static int tunnel(int port, int target) throws IOException
	{
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() ->
		{
			while (true)
			{
				Socket client = proxy.accept();
				daemon(() ->
				{
					InputStream in = client.getInputStream();
					StringBuilder head = new StringBuilder();
					while (!head.toString().endsWith("\r\n\r\n"))
					{
						int c = in.read();
						if (c < 0)
						{
							throw new IOException("request cut off");
						}
						head.append((char) c);
					}
					if (!head.toString().startsWith("CONNECT "))
					{
						client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
						client.close();
						return;
					}
					Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
					daemon(() ->
					{
						server.getInputStream().transferTo(client.getOutputStream());
						client.close();
					});
					in.transferTo(server.getOutputStream());
					server.close();
				});
			}
		});
		return proxy.getLocalPort();
	}

	interface Job
	{
		void run() throws IOException;
	}

	private static void daemon(Job job)
	{
		Thread thread = new Thread(() ->
		{
			try
			{
				job.run();
			}
			catch (IOException e)
			{
				// the connection is gone
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	static synchronized String answer(String body) throws java.io.IOException
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		for (String field : new String[] {"gid", "cid", "cpw", "req"})
		{
			if (!form.containsKey(field))
			{
				return "001 missing " + field;
			}
		}
		switch (form.get("req"))
		{
			case "scoreadd":
				int score = Integer.parseInt(form.getOrDefault("score", "0"));
				List<Integer> table = scores.computeIfAbsent(form.get("gid") + "/" + form.get("scp"), k -> new ArrayList<>());
				table.add(score);
				int rank = 1;
				for (int other : table)
				{
					rank += other > score ? 1 : 0;
				}
				return "000 rank " + rank + " of " + table.size();
			case "ach":
				achievements.computeIfAbsent(form.get("gid") + "/" + form.get("cid"), k -> new ArrayList<>()).add(form.get("aid"));
				return "000 achievement " + form.get("aid") + " received";
			default:
				return "002 unknown request " + form.get("req");
		}
	}
}
