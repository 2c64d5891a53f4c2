/*
 * Stand-in for the game's score server, which is not rebuilt here. It listens on 127.0.0.1 (port
 * 8080, or the first argument), takes the form POSTed to /rxapi.php, keeps in memory the scores
 * and achievements it is sent, prints each request, and answers "000 " and a short text, or an
 * error code for a request without gid, cid, cpw or req. Run it with: java ScoreServer.java [port]
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
	private static final Map<String, List<Integer>> scores = new HashMap<>();
	private static final Map<String, List<String>> achievements = new HashMap<>();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rxapi.php", exchange ->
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
		server.start();
		System.out.println("score server on 127.0.0.1:" + port);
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
