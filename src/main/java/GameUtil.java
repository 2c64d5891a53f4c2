/*
 * Static helpers shared by the game screens: fixed soft-key codes, a line count for word-wrapped
 * text, a horizontally scrolling text line, and settings and a high-score table kept in the record
 * store "SET". It also holds multi-tap name entry, where drawNameEntry consumes one key per call
 * into typedName and insertScore places that name into the in-memory rank table. All state is
 * static and shared between these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameUtil
{

	public static int softKeyLeft = 0, scrollRight = 0, softKeyRight = 0, scrollBottom = 0;

	public static Image[] images = new Image[18];

	public static int selectedIndex = 0;

	public static int scrollOffset = 0, lineCount = 0, linesPerPage = 0, scrollX = 0, textY = 0, startChar = 0, endChar = 0;

	public static StringBuffer scrollText;
	
	public static void detectSoftKeys(Canvas canvas)
	{
		// Left soft key is taken as -6 and right as -7 for any canvas.
		softKeyLeft = -6;
		scrollRight = -6;
		softKeyRight = -7;
		scrollBottom = -7;
	}


	/**
	 * Counts wrapped lines without building them: sp marks the start of the current line,
	 * lastSpace the latest space that fits. A '|' forces a break, an overflowing line breaks after
	 * lastSpace, and the last character adds the final line. Example: "ab|cd" when both halves fit
	 * gives lineCount 2; h 100 with textH 12 gives linesPerPage 8.
	 */
	public static void wrapText(Font f, int textH, StringBuffer text, int w, int h)
	{
		int sc = 0, sp = 0, lastSpace = 0, lineCnt = 0;

		while (sc < text.length())
		{
			if (text.charAt(sc) != ' ' && text.charAt(sc) != '|')
			{
				if (sc + 1 >= text.length())
				{
					if (f.stringWidth(text.toString().substring(sp, sc)) > w)
					{
						sp = lastSpace + 1;
						lineCnt++;
					}
					lineCnt++;
				}
				sc++;
			}
			else
			{
				if (f.stringWidth(text.toString().substring(sp, sc)) <= w)
				{
					if (text.charAt(sc) == '|')
					{
						sp = sc + 1;
						lineCnt++;
					}
					else
					{
						lastSpace = sc;
					}
				}
				else
				{
					// line is full: continue after the last space, and a '|' ends that line too
					sp = lastSpace + 1;
					lineCnt++;
					if (text.charAt(sc) == '|')
					{
						sp = sc + 1;
						lineCnt++;
					}
				}
				sc++;
			}
		}

		lineCount = lineCnt;

		linesPerPage = h / textH;

	}


	/**
	 * Moves scrollX by scrollSpeed and draws only the visible slice of scrollText, from startChar
	 * to endChar, at textY; scrollText must be set first.
	 */
	public static void drawScrollingText(Graphics g, Font f, int scrollSpeed, int boxW)
	{
		scrollX += scrollSpeed;

		// Skips characters that have moved entirely past the box edge in the scroll direction.
		while (scrollSpeed <= 0 && scrollX + f.stringWidth(scrollText.toString().substring(0, startChar)) < 0 ||
			(scrollSpeed > 0 && scrollX + f.stringWidth(scrollText.toString().substring(0, startChar)) > boxW))
		{
			if (++startChar >= scrollText.length())
			{
				// After the text has scrolled through, it restarts at the right edge (boxW) when
				// moving left or at 0 when moving right.
				scrollX = scrollSpeed <= 0 ? boxW : 0;
				startChar = endChar = 0;
			}
		}

		// Steps back one character so a partly visible first character is still drawn.
		if (startChar > 0)startChar--;

		if (endChar < startChar)
		{
			endChar = startChar;
		}

		int cX = scrollX + f.stringWidth(scrollText.toString().substring(0, startChar));

		// Extends the slice until it reaches boxW or runs off the text; the decrement undoes the
		// overshoot so substring stays in range.
		while (scrollX + f.stringWidth(scrollText.toString().substring(startChar, endChar)) < boxW)
		{
			if (++endChar > scrollText.length())
			{
				endChar--;
				break;
			}
		}

		g.setColor(0xFFFFFF);
		g.drawString(scrollText.toString().substring(startChar, endChar), cX, textY, Graphics.LEFT | Graphics.TOP);
		
	}

	/**
	 * One shared handle; each read or write opens the store, performs a single operation and
	 * closes it again.
	 */
	private static RecordStore rs = null;
	
	private static void openRecordStore(StringBuffer name) throws RecordStoreException
	{
		try
		{
			if (rs == null)
			{
				rs = RecordStore.openRecordStore(name.toString(), true);

				// Seeds a new store: records 1 to 3 hold settings 2, 1, 1, then five score/name
				// pairs follow in records 4 to 13, with scores 100, 90, 80, 70 and 60.
				if (rs.getNumRecords() == 0)
				{
					rs.addRecord(new byte[] {2}, 0, 1);
					rs.addRecord(new byte[] {1}, 0, 1);
					rs.addRecord(new byte[] {1}, 0, 1);

					// default high score table
					String n = "Cue Master";
					for (int i = 0; i < 5; i++)
					{
						rs.addRecord(new byte[] {(byte)(100 - i * 10)}, 0, 1);
						rs.addRecord(n.getBytes(), 0, n.length());
					}
				}
			}
		}
		catch (RecordStoreException rse) {}
	}

	private static void closeRecordStore() throws RecordStoreException
	{
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
				rs = null;
			}
		}
		catch (RecordStoreException rse) {}
	}

	public static int readIntRecord(int recordIdx)
	{
		int result = 0;
		StringBuffer name = new StringBuffer("SET");
		try
		{
			openRecordStore(name);

			byte[] data = rs.getRecord(recordIdx);

			int bc = 0;

			for (int i = 0; i < data.length; i++)
			{
				// Little-endian: bytes {0x2C, 0x01} give 300, and the seeded single byte {100}
				// gives 100. Any failure returns 0.
				result = result + ((data[i] & 0xff) << bc);
				bc += 8;
			}

			closeRecordStore();
		}
		catch (Exception e) {}

		return result;
	}

	public static String readStringRecord(int recordIdx, String result)
	{
		StringBuffer name = new StringBuffer("SET");
		try
		{
			openRecordStore(name);

			byte[] data = rs.getRecord(recordIdx);

			// On any failure the caller's default in result is returned unchanged.
			result = new String(data);

			closeRecordStore();
		}
		catch (Exception e) {}

		return result;
	}

	public static void writeStringRecord(int recordIdx, String toWrite)
	{
		StringBuffer name = new StringBuffer("SET");
		try
		{
			openRecordStore(name);

			byte[] data = toWrite.getBytes();

			rs.setRecord(recordIdx, data, 0, data.length);

			closeRecordStore();
		}
		catch (Exception e) {}
	}

	public static void writeIntRecord(int recordIdx, int toWrite)
	{
		StringBuffer name = new StringBuffer("SET");
		try
		{
			openRecordStore(name);

			byte[] data = new byte[4];

			// Little-endian, matching readIntRecord: 300 is stored as 2C 01 00 00.
			data[0] = (byte)(toWrite & 0xff);
			data[1] = (byte)((toWrite >> 8) & 0xff);
			data[2] = (byte)((toWrite >> 16) & 0xff);
			data[3] = (byte)((toWrite >> 24) & 0xff);

			rs.setRecord(recordIdx, data, 0, data.length);

			closeRecordStore();
		}
		catch (Exception e) {}
	}

	public static void setGameCanvas(PoolGame _gameCanvas)
	{

	}

	public static int levelSetting, musicSetting, thirdSetting;

	public static int[] scores = new int[5];

	public static String[] names = new String[5];

	public static void loadSettings()
	{
		levelSetting = readIntRecord(1);
		musicSetting = readIntRecord(2);
		thirdSetting = readIntRecord(3);

		for (int i = 0; i < scores.length; i++)
		{
			// Score i sits in record 4+2i and its name in the next record; i = 2 reads records 8
			// and 9.
			scores[i] = readIntRecord(4 + i + i);
			names[i] = readStringRecord(4 + i + i + 1, null);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// score
	///////////////////////////////////////////////////////////////////////////////////////

	public static int nameLength = 5, entryCount = 0;

	public static char[] nameChars;

	public static StringBuffer typedName = new StringBuffer(""), savedName = new StringBuffer("");

	/**
	 * Indexed by digit key: key 0 cycles "_@. 0", key 2 cycles "ABC2".
	 */
	public static String[] keyLetters =
	{	"_@. 0",	"1",	"ABC2",	"DEF3",	"GHI4",	"JKL5",	"MNO6",	"PQRS7",	"TUV8",	"WXYZ9"	};

	public static int[] rankScores;

	public static void initScoreTable(int top, int bottom, int rowH)
	{
		// Rows that fit, snapped to 10 (10 or more) or 5 (5 to 9); fewer are kept as is. Example:
		// top 40, bottom 200, rowH 20 give 8, snapped to 5.
		entryCount = (bottom - top) / rowH;
		
		if (entryCount >= 10) entryCount = 10;
		else if (entryCount >= 5) entryCount = 5;
		
		// Flat array holding nameLength characters per row.
		nameChars = new char[nameLength * entryCount];

		rankScores = new int[entryCount];
	}

	public static char currentChar = 'A';

	public static int cursorTimer = 0, blinkCount = 0;

	public static boolean modified = false;

	public static String statusText = "";

	public static int tickCount = 0, frameCount = 0;

	public static int keyTimer = 0, lastRepeat = 0, keyHoldCount = 0, charIndex = 0, lastDigit = 0, pressedKey = 0;	

	/**
	 * Applies the pending key to typedName, then draws the entry bar with a cursor and the name
	 * right-aligned against it.
	 */
	public static void drawNameEntry(Graphics g, int boxWidth, int boxHeight)
	{
		g.setClip(0, 0, PoolGame.screenWidth, PoolGame.screenHeight);

		int boxX = (PoolGame.screenWidth) >> 1, boxY = (PoolGame.screenHeight) >> 1, xAdd = 0, recessW = PoolGame.font.stringWidth(" ") + 2, wLim = 0;

		boxY -= boxHeight >> 1;

		// multi-tap entry: repeated presses of the same key cycle through its letters
		if (pressedKey >= Canvas.KEY_NUM0 && pressedKey <= Canvas.KEY_NUM9)
		{

			// The same digit pressed again within the hold count moves to its next letter,
			// replacing the last character. Another digit first appends a space slot; for example
			// key 2 pressed three times quickly gives 'A', 'B', then 'C'.
			if (pressedKey == lastDigit && keyHoldCount-- > 0)
			{
				charIndex++;
			}
			else
			{
				if (lastDigit != 0)
				{
					typedName.append(" ");
				}
				charIndex = 0;
			}

			lastDigit = pressedKey;
			keyHoldCount = 15;

			// Wraps the cycle; key 1 has one letter, so it always stays at index 0.
			if (keyLetters[pressedKey - Canvas.KEY_NUM0].length() <= charIndex)charIndex = 0;

			char toAdd = keyLetters[pressedKey - Canvas.KEY_NUM0].charAt(charIndex);

			if (typedName.length() > 0)
			{
				typedName.setCharAt(typedName.length() - 1, toAdd);
			}
			else
			{
				typedName.append(toAdd);
			}
		}
		else if (pressedKey != 0 && (PoolGame.keyState & PoolGame.BIT_LEFT) != 0 && typedName.length() > 0)
		{
			typedName.deleteCharAt(typedName.length() - 1);

			if (typedName.length() == 0)
			{
				typedName.append(" ");
			}
			else
			{
				typedName.setCharAt(typedName.length() - 1, ' ');
			}

			lastDigit = 0;
			charIndex = 0;
		}
		else if (lastDigit != 0 && keyHoldCount-- <= 0)
		{
			typedName.append(" ");
			lastDigit = 0;
			charIndex = 0;
		}

		// Each key is acted on only once.
		pressedKey = 0;

		if (typedName.length() > 0)
		{

			// A trailing space is the editing slot and is not drawn; the cursor moves right by
			// half the width of the text before the last character, and xAdd counts the characters
			// to show.
			if (typedName.charAt(typedName.length() - 1) == ' ' && typedName.length() > 1)
			{
				boxX += PoolGame.font.stringWidth(typedName.toString().substring(0, typedName.length() - 2)) >> 1;
				xAdd += typedName.length() - 1;
			}
			else
			{
				boxX += PoolGame.font.stringWidth(typedName.toString().substring(0, typedName.length() - 1)) >> 1;

				xAdd += typedName.length();
			}

			// Keeps the cursor inside the screen.
			if (boxX + recessW >= PoolGame.screenWidth)
			{
				boxX = PoolGame.screenWidth - 1 - recessW;
			}
		}

		g.setColor(0xf0);
		g.fillRect(0, boxY, PoolGame.screenWidth, boxHeight + 4);

		// blinking cursor
		if ((PoolGame.stateFrames & 0xf) < 8)
		{
			for (int i = 0; i < 1; i++)
			{
				g.setColor(0);
				g.drawLine(boxX + i, boxY, boxX + i, boxY + boxHeight + 1 + 1);
				g.setColor(0xf0f0f0);
				g.drawLine(boxX + i + (i - 1), boxY - 1, boxX + i + (i - 1), boxY + boxHeight + 1 + 0);
			}
		}

		g.setColor(0xf0f0f0);
		g.drawString(typedName.toString().substring(0, xAdd), boxX - 2, boxY + 2, Graphics.TOP | Graphics.RIGHT);

	}
	
	/**
	 * Walks the table from the bottom, shifting each lower score and name down one row until an
	 * entry at least as high is found; the new score goes just below it, or to row 0 if it beats
	 * all. Example: {90,70,50,30,10} with 60 gives {90,70,60,50,30}. Names are cut or space-padded
	 * to nameLength. A score below the last row is not inserted.
	 */
	public static void insertScore(int newScore, boolean playerRank)
	{
		for (int i = entryCount - 1; i >= 0; i--)
		{
			if (newScore > rankScores[i])
			{
				if (i < entryCount - 1)
				{
					rankScores[i + 1] = rankScores[i];

					for (int j = 0; j < nameLength; j++)
					{
						nameChars[(i + 1) * nameLength + j] = nameChars[i * nameLength + j];
					}

					if (i == 0)
					{
						rankScores[i] = newScore;

						for (int k = 0; k < nameLength; k++)
						{
							if (typedName.length() > k)
							{
								nameChars[k] = typedName.toString().charAt(k);
							}
							else
							{
								nameChars[k] = ' ';
							}
						}
					}
				}
			}
			else
			{
				if (i < entryCount - 1)
				{
					rankScores[i + 1] = newScore;

					for (int j = 0; j < nameLength; j++)
					{
						if (typedName.length() > j)
						{
							nameChars[(i + 1) * nameLength + j] = typedName.toString().charAt(j);
						}
						else
						{
							nameChars[(i + 1) * nameLength + j] = ' ';
						}
					}
				}

				break;
			}
		}

		// Remembers the player's name so restoreSavedName can offer it next time.
		if (playerRank)
		{
			if (savedName.length() > 0)savedName.delete(0, savedName.length());
			savedName.append(typedName.toString());
		}
		
	}

	public static void submitScore(int playerScore)
	{
		insertScore(playerScore, true);
	}

	/**
	 * Copies the saved name into typedName so entry resumes with it, and clears the multi-tap
	 * state so the next key starts a new letter. An empty result becomes one space, the slot
	 * drawNameEntry edits.
	 */
	public static void restoreSavedName()
	{
		if (savedName.length() > 0)
		{
			for (int i = 0; i < savedName.length() && savedName.charAt(0) == ' '; i++)savedName.deleteCharAt(0);
			if (savedName.length() <= 0)savedName.append(" ");
			if (typedName.length() > 0)typedName.delete(0, typedName.length());
			typedName.append(savedName.toString());
		}
		else
		{
			if (typedName.length() <= 0)typedName.append(" ");
		}

		pressedKey = 0;

		charIndex = 0;
		lastDigit = 0;
	}

}
