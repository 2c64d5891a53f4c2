/*
 * Sends form-encoded POST requests to one fixed server on a background thread and publishes each
 * result through static fields. sendRequest checks that the player id, password and game id are
 * set, builds the request body, starts the worker if none is running and sets state to 2. run
 * polls state every 100 ms; on 2 it posts the body, reads the reply and sets state 1 with
 * lastError and responseText parsed from it, or 0 on a network failure, or 3 after 9 seconds
 * without activity. All fields are static, so every instance shares one request, one worker and
 * one set of results.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class AchievementTracker implements Runnable 
{
	public static String responseText = "";
	private static int gameId = -99;
	private static int sessionGroupId = -99;
	private static int playerId = -99;
	private static int resultCode = 0;
	private static String extraToken = null;
	private static long lastActivityTime;
	private static String password = "";
	// 0 idle, 1 response received, 2 request pending, 3 timed out
	public static int state;
	private static String dumpData  = "";
	private static String apiVersion = "22";
	private static String serverUrl = "https://www.rumblex.com/rxapi.php";
	private static String rawResponse;
	private static Thread worker  = null;
	private static HttpConnection connection = null;
	private static DataInputStream input  = null;
	private static DataOutputStream  output = null;
	private static String requestBody;
	private static boolean requestInProgress, looping, plainResponse;

    public AchievementTracker() 
    {
        worker = null;
	looping =false;
    }

	public static int requestType, lastError;
		
	/**
	 * Resets state and requestType to 0 so a new request can be sent, then closes each resource in
	 * its own try so a failing close does not skip the rest.
	 */
	public static void closeConnections() 
	{
		state = 0;	
		requestType = 0;
		
		try 
		{
			if (connection != null) connection.close();
		   connection = null;
		}
		catch (IOException exc1) {}
		
		try 
		{
			if (input != null) input.close();
			input = null;
		}
		catch (IOException exc1) {}
		
		try 
		{
			if (output != null) output.close();
			output = null;
		}
		catch (IOException exc1) {}
		
		requestInProgress = false;
	}
	
	public static void setGameId(int id) 
	{
		gameId = id;
	}    
		
	public static void setPlayerId(int id) 
	{
		playerId = id;
	}
	
	public static void setPassword(String pass) 
	{
		password = pass;
	}
	
	public boolean sendRequest(String params, String request, int reqType) 
	{		
		// a request is already pending
		if (state == 2) 
		{
			return false;
		}

		// Error codes for a missing setting: 101 player id, 102 password, 100 game id.
		if (playerId == -99) 
		{
			lastError = 101;
			return false;
		}

		if (password == "") 
		{
			lastError = 102;
			return false;
		}

		if (gameId == -99) 
		{
			lastError = 100;
			return false;
		}

		// create request
		requestBody = params;
		// Example: params "pid=5&aid=3", game 7, player 9 give
		// "pid=5&aid=3&gid=7&cid=9&cpw=…&rxv=22&req=ach" when no session group or dump is set.
		requestBody += "&gid=" + gameId;
		requestBody += "&cid=" + playerId;
		requestBody += "&cpw=" + password;
		if (sessionGroupId >= 0) 
			requestBody += "&sgd=" + sessionGroupId;
		requestBody += "&rxv=" + apiVersion;
		if (dumpData != "") 
			requestBody += "&dump=" + dumpData;
		requestBody += "&req=" + request;

		// Must come before state = 2, because startThread sets state to 0 when it creates a new
		// worker and would otherwise cancel this request.
		startThread();

		// update state
		lastError = 0;
		state = 2;
		plainResponse = false;
		// Starts the inactivity clock that run compares against its 9000 ms limit.
		lastActivityTime = System.currentTimeMillis();

		requestType = reqType;
		return true;
	}

	public void stop()
	{
		looping = false;
	}
	
	public void startThread() 
	{
		if (worker == null) 
		{
			worker = new Thread(this);
			state = 0;
			worker.start();
		}
	}
	
	public void run()
	{	
		// The loop ends only when stop() clears looping; worker is then set to null so startThread
		// can create a fresh thread.
		looping=true;
		while(looping)
		{	
		switch(state) 
		{
			case 2:

				StringBuffer sb = new StringBuffer();

				rawResponse = "";
				requestInProgress = true;
				lastError = 0;
				// The finally block clears requestInProgress, so this body runs once per pending
				// request.
				while (requestInProgress) 
				{
					try 
					{
				        connection = (HttpConnection) Connector.open(serverUrl);

						connection.setRequestMethod(HttpConnection.POST);
						connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

						output = connection.openDataOutputStream();

						output.write(requestBody.getBytes());
						output.close();
					
						// Restarts the clock after the upload, so the timeout measures silence
						// while waiting for the reply.
						lastActivityTime = System.currentTimeMillis();

						input = new DataInputStream(connection.openInputStream());

						int ch;

						while ((ch = input.read()) != -1) 
						{
							sb.append((char) ch);
							lastActivityTime = System.currentTimeMillis();
						}

						rawResponse = sb.toString();
						try 
						{
							if (rawResponse == "") 
							{
								lastError = 2;
							} else 
							{
								state = 1;
						                    
								if (plainResponse == false) 
								{
									// the response starts with its result code
									if (rawResponse.length() > 3) 
										responseText = rawResponse.substring(4,rawResponse.length());

									// The reply begins with a three-digit result code and the text
									// starts at index 4; for example "200 OK" gives lastError 200
									// and responseText "OK". A reply of exactly four characters
									// has its code parsed from all four, trimmed.
									if (rawResponse.length() == 4) lastError = Integer.parseInt(rawResponse.substring(0,4).trim());
									else lastError = Integer.parseInt(rawResponse.substring(0,3).trim());
								} 
								else 
								{                   
									responseText = rawResponse;
									lastError = 0;

									if (requestType == -2) 
									{
										// For request type -2 the text looks like "code;token;…":
										// "3;abc;" gives resultCode 3 and extraToken "abc". A
										// missing ';' throws and is caught below.
										int index = responseText.indexOf(';', 0);
										resultCode = Integer.parseInt(responseText.substring(0, index));
										if (resultCode != 0) 
										{
											responseText = responseText.substring(index+1);
											index = responseText.indexOf(';', 0);
											extraToken = responseText.substring(0, index);
										}
									}
								}
							}
						}
						catch (Exception dbe) 
						{
							// A reply that cannot be parsed keeps state 1 but reports lastError
							// -1.
							lastError = -1;
						}
					} 
					catch (Exception otherException) 
					{
		                // A connection or I/O failure returns to idle with error 2.
		                lastError = 2;
		                state = 0;
		                requestInProgress = false;
					}   
					finally 
					{
						try 
						{
							if (connection != null) connection.close();
							connection = null;
						}
						catch (IOException exc1) {}
	
						try 
						{
							if (input != null) input.close();
							input = null;
						}
						catch (IOException exc1) {}
	
						try 
						{
							if (output != null) output.close();
							output = null;
						}
						catch (IOException exc1) {}
						requestInProgress = false;
					}

					// Checked after each attempt: more than 9000 ms since the last byte sent or
					// received marks the request as timed out.
					if (System.currentTimeMillis() - lastActivityTime > 9000L ) 
					{			
						state = 3;
						requestInProgress = false;
					}
				}
				break;
			default:
				break;
		}
		
		try
		{
				Thread.sleep(100);
		}
		catch(InterruptedException ie){}
		
		}
		worker=null;
		
	}
	
}
