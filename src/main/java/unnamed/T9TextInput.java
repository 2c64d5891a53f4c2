package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Text Editor (T9, or Multitap Input)

public class T9TextInput {
    //////////////////////////////////////////////
    // Common Variables
    public static int softKeyLeft=0;
    public static int starKeyCode=0;
    public static int softKeyRight=0;
    public static int hashKeyCode=0;

    public static Image[] symbolImages = new Image[18];

    public static int menuIndex = 0; // menu cursor index
    public static int scrollOffset = 0; // scrolly offset
    public static int lineCount = 0; // number of wrapped text lines
    public static int maxVisibleLines = 0; // maximum viewable lines

    public static int scrollX = 0; // ticker text scroll x position
    public static int textY = 0; // text y position
    public static int scrollStart = 0; // start of ticker text scroll
    public static int scrollEnd = 0; // end of ticker text scroll
    public static StringBuffer scrollText; // Buffer Text to scroll

	//////////////////////////////////////////////
	// RECORDSTORE IMPLEMENTATION SETTINGS
	private static RecordStore recordStore = null;
    public static int savedValue1=0;
    public static int savedValue2=0;
    public static int savedValue3=0;
    public static int[] savedScores=new int[5];
    public static String[] savedNames=new String[5];
    public static int columnCount=5; // maximum text length of 5 characters
    public static int rowCount=0; // capped at 10 or 5 by initGrid
    public static char[] cellChars;

    public static StringBuffer inputText=new StringBuffer(""); // working buffer
    public static StringBuffer savedInputText=new StringBuffer(""); // last entered text, restored by resetInput

    //////////////////////////////////////////////
    // KEYBOARD INPUT
    // Letters cycled through by each numeric key, don't start with white space.
    public static String[] keyLetters={
		"_@. 0",
		"1",
		"ABC2",
		"DEF3",
		"GHI4",
		"JKL5",
		"MNO6",
		"PQRS7",
		"TUV8",
		"WXYZ9"
    };

	public static int [ ] rowScores;

	public static char letterCase='A'; // uppercase by default
    public static int paddingX = 0;
    public static int paddingY = 0;
    public static boolean inputEnabled = false; // enable numeric input request
    public static String statusText="";
    public static int cursorLeft = 0; // number input cursor position
    public static int cursorTop = 0; // number input cursor position
    public static int cursorWidth = 0;
    public static int cursorHeight = 0;
    public static int keyTimeout = 0; // frames left before the current letter is committed
    public static int repeatIndex = 0; // index for letter repetition sequence
    public static int lastKey = 0; // last key repeated
    public static int pressedKey = 0; // last real key pressed used for next key registration

public static void detectSoftKeys(Canvas c)
{
    // STAR, POUND key codes
    starKeyCode='*';
    hashKeyCode='#';

    // siemens
    try {
	    Class.forName("com.siemens.mp.game.Light");
	    softKeyLeft=-1;
	    softKeyRight=-4;
    	} catch (ClassNotFoundException e) {
	    // motorola
	    try {
	    	Class.forName("com.motorola.phonebook");
		softKeyLeft=-21;
		softKeyRight=-22;
          	} catch (ClassNotFoundException e2) {
		   //nokia
		   try {
		    	Class.forName("com.nokia.mid.ui.FullCanvas");
		    	softKeyLeft=-6;
		    	softKeyRight=-7;
			} catch (ClassNotFoundException e3) {
	    		// autodetect SoftKeys
			int sdone=0;

			try{
				if (c.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0){
				    softKeyLeft=21;
				    softKeyRight=22;
				    sdone=1;
				}
				if (c.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0){
				    softKeyLeft=-6;
				    softKeyRight=-7;
				    sdone=1;
				}
			}catch(Exception e4){}

			// full softkeys autodetect (time consuming)
			if (sdone==0){
	    			for (int xs=-127; xs<127; xs++){
					try{
					    if (c.getKeyName(xs).toUpperCase().indexOf("SOFT") >= 0){
						// detected softkey
						if (c.getKeyName(xs).indexOf("1") >= 0) softKeyLeft=xs;
						if (c.getKeyName(xs).indexOf("2") >= 0) softKeyRight=xs;
					    }

					}catch (Exception e5){
					    // invalid keycode, fall back to default softkeys not yet detected
					    if (softKeyLeft==0) softKeyLeft=-6;
					    if (softKeyRight==0) softKeyRight=-7;
					}
	    			}
	    		}
	    	}
	}
    }
}

public static void wrapText(Font f, int fontHeight, StringBuffer bufferText, int wrapAreaWidth, int wrapAreaHeight)
{
    int start=0;
    int lastPos=0;
    int lines=0;

	// LINE BREAK CHECK HEIGHT
	for (int i=0; i<bufferText.length(); i++){
	    if ((bufferText.charAt(i)!=' ')&&(bufferText.charAt(i)!='|')) {
		if ((i+1)>=bufferText.length()) { // last character
		    if (f.stringWidth(bufferText.toString().substring(start, i)) > wrapAreaWidth) {
		    	// the last word doesn't fit on the current line
		    	start=lastPos+1;
			lines++;
		    }
		    lines++;
		}
	    } else if (f.stringWidth(bufferText.toString().substring(start, i)) <= wrapAreaWidth) {
		if (bufferText.charAt(i)=='|'){
			start=i+1;
			lines++;
		}else{
			lastPos=i;
		}
	    } else {
		start=lastPos+1;
		lines++; // newline
		if (bufferText.charAt(i)=='|'){
			start=i+1;
			lines++;
		}
	    }
	}

    lineCount=lines;
    maxVisibleLines=wrapAreaHeight / (fontHeight);

}

public static void scrollText(Graphics g, Font f, int flag, int maxWidth)
{

    scrollX += flag;

    while ( (flag<=0 && scrollX+f.stringWidth(scrollText.toString().substring(0, scrollStart))< 0) || (flag>0 && scrollX+f.stringWidth(scrollText.toString().substring(0,scrollStart)) > maxWidth) )
    {
	scrollStart++;
	if ( scrollStart >= scrollText.length() )
    	{
	    if (flag<=0){
		scrollX=maxWidth;
	    }else{
		scrollX=0;
	    }
	    scrollStart=0;
	    scrollEnd=0;
    	}
    }

    if (scrollStart>0) scrollStart--; // additional adjusting for advanced scrolls

    if (scrollEnd<scrollStart) scrollEnd=scrollStart;

    // x position of the first visible character
    int x = scrollX+f.stringWidth(scrollText.toString().substring(0,scrollStart));
    while(scrollX+f.stringWidth(scrollText.toString().substring(scrollStart,scrollEnd)) < maxWidth)
    {
	scrollEnd++;
	if (scrollEnd>scrollText.length()){
	    scrollEnd--;
    	    break;
	}
    }


    g.setColor(0xffffff);
    g.drawString(scrollText.toString().substring(scrollStart, scrollEnd),x, textY, Graphics.TOP|Graphics.LEFT);
}

	// RECORDSTORE IMPLEMENTATION
	// opens recordstore and create if non-existent
	private static void openRecordStore( StringBuffer rs) throws RecordStoreException
	{
		try
		{
			if ( recordStore == null )
			{
				recordStore = RecordStore.openRecordStore( rs.toString(),true);
				if ( recordStore.getNumRecords() == 0 )
				{
					// Setup the recordstore, as new / empty
					recordStore.addRecord(new byte[] {2}, 0,  1);
					recordStore.addRecord(new byte[] {1}, 0,  1);
					recordStore.addRecord(new byte[] {1}, 0,  1);

					String s2 = "Blue Lantern";
					for (int i = 0; i < 5; i++) {
						recordStore.addRecord(new byte[] {(byte) (100 - i*10)}, 0, 1);
						recordStore.addRecord(s2.getBytes(), 0, s2.length());
					}
				}
			}
		}
		catch( RecordStoreException rse )
		{
		}
	}

	private static void closeRecordStore() throws RecordStoreException
	{
		try
		{
			if ( recordStore != null )
			{
				recordStore.closeRecordStore();
				recordStore = null;
			}
		}
		catch( RecordStoreException rse )
		{
		}
	}

	// read an int from the record
	public static int readRecordInt( int recordNumber)
	{
    		int result = 0;
    		int i;
    		int k = 0;

		StringBuffer rs = new StringBuffer ("SET");

		try
		{
			// Open the recordstore and try loading it.
			openRecordStore( rs );

			byte[] data = recordStore.getRecord( recordNumber );
			int shift=0;

			for ( i = 0; i < data.length; i++) {
                    		k=data[i] & 0xff;
                    		result+=(k<<shift);
                    		shift+=8;
            		}

			// done
			closeRecordStore();
		}
		catch( Exception e ) {
			// There was a problem. Ignore it.
		}

		return result;
	}

	// read a string from the record
	public static String readRecordString( int recordNumber, String defaultValue)
	{
		String result = defaultValue;

		StringBuffer rs = new StringBuffer ("SET");

		try
		{
			// Open the recordstore and try loading it.
			openRecordStore( rs );

			byte[] data = recordStore.getRecord( recordNumber );
	
			result = new String(data);
			// done
			closeRecordStore();
		}
		catch( Exception e ) {
			// There was a problem. Ignore it.
		}

		return result;
	}


	public static void writeRecordInt(int recordNumber, int data)
	{
		StringBuffer rs = new StringBuffer ("SET");

		try
		{
			openRecordStore( rs );
			byte[] b=new byte[4];
			b[0]=(byte) (data & 0xff);
			b[1]=(byte) ((data >> 8)& 0xff);
			b[2]=(byte) ((data >> 16)& 0xff);
			b[3]=(byte) ((data >> 24)& 0xff);
			recordStore.setRecord(recordNumber, b, 0, b.length);

			closeRecordStore();
		}
		catch(Exception e) {

		}
	}

public static void setGameCanvas(GameCanvas g)
{
}


public static void loadSettings()
{
	savedValue1 = T9TextInput.readRecordInt(1);
	savedValue2 = T9TextInput.readRecordInt(2);
	savedValue3 = T9TextInput.readRecordInt(3);

	for (int i=0;i<savedScores.length;i++){
		savedScores[i]= T9TextInput.readRecordInt(4+i+i);
		savedNames[i]= T9TextInput.readRecordString(5+i+i, null);
	}
}

// INITIALIZATION
public static void initGrid(int fontHeight, int listHeight, int rowHeight)
{

     // CALCULATE WIDTH AND HEIGHT OF GRID
     rowCount = (listHeight-fontHeight)/rowHeight; // reduced font height

     // adjusting
     if (rowCount>=10) {
	rowCount=10;
     }else{
	if (rowCount>=5) rowCount=5;
     }

     // initialize the columns/rows..
     cellChars=new char[columnCount*rowCount];
     rowScores=new int[rowCount];
}


// NON-NUMERIC INPUT
public static void drawTextInput(Graphics g, int numCharsInput, int fontHeight)
{
    int x,y,i;
    g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);

    x = GameCanvas.screenWidth >> 1;
    y = GameCanvas.screenHeight >> 1;
    i=0;

    // input box
    int w=0;

    w=GameCanvas.font.stringWidth(" ")+2;

    int h = fontHeight;

    y = y - (h >> 1);
    if ((pressedKey>='0') && (pressedKey<='9')) {

        if ((pressedKey==lastKey)&&(keyTimeout-->0)) {
	    repeatIndex++;
    	}else{
	    if (lastKey!=0) inputText.append(" ");
	    repeatIndex=0;
    	}
    	lastKey=pressedKey;
    	keyTimeout=15;
    	if (keyLetters[pressedKey-'0'].length()<=repeatIndex) repeatIndex=0;
	char ch=keyLetters[pressedKey-'0'].charAt(repeatIndex);

        if (inputText.length()>0){
	    inputText.setCharAt(inputText.length()-1, ch);
    	}else{
	    inputText.append(ch);
    	}
    } else if ((pressedKey!=0) && ((GameCanvas.keys & 4)!=0) && (inputText.length() > 0))  {
        inputText.deleteCharAt(inputText.length() - 1);
        if (inputText.length()==0) {
	    inputText.append(" ");
        }else{
	    inputText.setCharAt(inputText.length() - 1,' ');
        }
        lastKey=0;
        repeatIndex=0;
    } else {
    	if ((lastKey!=0)&&(keyTimeout--<=0)){
	    inputText.append(" ");
	    lastKey=0;
	    repeatIndex=0;
        }
    }
    pressedKey = 0;

    // if has input text
    int drawCount = 0;
    if (inputText.length()>0) {
	if ((inputText.charAt(inputText.length() - 1)==' ')&&(inputText.length()>1)) {
	    // DONT DRAW THE SPACE
	    x+=GameCanvas.font.stringWidth(inputText.toString().substring(0, inputText.length() - 2)) >> 1;
	    drawCount = inputText.length()-1;
        } else {
	    x+=GameCanvas.font.stringWidth(inputText.toString().substring(0, inputText.length() - 1)) >> 1;
	    drawCount = inputText.length();
        }
	// prevent overlapping
	if ((x + w) >= GameCanvas.screenWidth) x=(GameCanvas.screenWidth-1) - w;
    } else {
        drawCount = 0;
    }

    // partial box
    g.setColor(0x0000f0);
    g.fillRect(0, y, GameCanvas.screenWidth, h + 4);


    // full cursor
    if ((GameCanvas.tick & 0xf) < 8) {
        g.setColor(0x000000);
        g.drawLine(x, y, x, y + h + 2);
        g.setColor(0xf0f0f0);
        g.drawLine(x - 1, y - 1, x - 1, y + h + 1);
    }

    // text display with aligned cursor position
    g.setColor(0xf0f0f0);
    g.drawString(inputText.toString().substring(0, drawCount),x-2,  y + 2 , Graphics.TOP|Graphics.RIGHT);
}

// INSERT HIGH SCORES
public static void insertScore(int score, boolean updateText)
{
    int i;
    int bottomScoreIndex=rowCount-1;

    // SORT AND INSERT!
    for (i=bottomScoreIndex; (i>=0)&&(score>rowScores[i]); i--){
        if (i<(rowCount-1)){
	    rowScores[i+1]=rowScores[i];

	    for (int i2=0; i2<columnCount; i2++){
    		cellChars[((i+1) * columnCount)+i2]=cellChars[(i * columnCount)+i2];
	    }

	    if (i==0) {
		rowScores[i]=score;
		for (int i2=0; i2<columnCount; i2++){
		    if (inputText.length()>i2) {
			cellChars[i2]=inputText.toString().charAt(i2);
		    }else{
			cellChars[i2]=' ';
		    }
		}
	    }
	}
    }
    if (i>=0){
        if (i<(rowCount-1)){
	    rowScores[i+1]=score;
	    for (int i2=0; i2<columnCount; i2++){
		if (inputText.length()>i2){
		    cellChars[((i+1) * columnCount)+i2]=inputText.toString().charAt(i2);
		}else{
		    cellChars[((i+1) * columnCount)+i2]=' ';
		}
	    }
	}
    }


    // UPDATE THE SAVE INPUT TEXT
    // so if the player rescores automatically the highscore will be pre-typed on the input box
    if (updateText)
    {
        if (savedInputText.length() > 0) savedInputText.delete(0, savedInputText.length());
        savedInputText.append(inputText.toString());
    }
}

public static void saveScore(int score)
{
    insertScore(score, true);
}

public static void resetInput()
{
    int i=0;

    // ALWAYS NON EMPTY INPUT
    if (savedInputText.length()>0) {

	while ((i<savedInputText.length())&&(savedInputText.charAt(0)==' ')){
	    savedInputText.deleteCharAt(0);
	    i++;
        }
        if (savedInputText.length()<=0) savedInputText.append(" ");
        if (inputText.length() > 0) inputText.delete(0, inputText.length());
        inputText.append(savedInputText.toString());
    }else{
        if (inputText.length()<=0) inputText.append(" ");
    }
    pressedKey=0;
    repeatIndex=0;
    lastKey=0;
}

}
