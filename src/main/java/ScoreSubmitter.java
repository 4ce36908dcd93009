/*
 * Uploads a score: the constructor posts the device id, name, score and email as a form-encoded
 * HTTP request and turns the reply into a message for the player, read back through getResult.
 * When the reply is empty, the status is not 200, or the connection fails, the message asks the
 * player to enter the details by hand along with a check code derived from the name and score.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter extends Thread {
	
	private static boolean running;
	private boolean stopRequested;
	private String result = "";
	private ConfigStrings strings = new ConfigStrings();
    
    /**
     * All network work happens here, so the caller blocks until it ends, and result is set before
     * the constructor returns normally.
     */
    ScoreSubmitter(String uuid, String name, String score, String email) {
      
    HttpConnection conn = null;
    OutputStream out = null;
    InputStream inpt = null;
    String type = "";
    String submiturl = "http://www.gamehub.example/submitscore.php";
    String key = "";
    StringBuffer b = new StringBuffer();
    
    
    // each value is encoded on its own so it cannot add form fields
    key = "imei="+urlEncode(uuid)+"&name="+urlEncode(name)+"&score="+urlEncode(score)+"&email="+urlEncode(email);
    type="application/x-www-form-urlencoded";
    // The check code sums the name's character codes, adds 1000 plus the score, and scales that
    // sum by the two config factors; e.g. name A and score 5 give 65 + 1005 = 1070, then 1070 +
    // 1070*1277/137 = 1070 + 9973 = 11043, with the multiply done before the integer divide.
    int nameSum = 0;
    for(int n = 0; n <name.length(); n++) {
    	nameSum+=name.charAt(n);
    }
    int offsetScore = 1000+Integer.parseInt(score);
    int code = (nameSum+offsetScore)+(nameSum+offsetScore)*Integer.parseInt(ConfigStrings.lookup("scoreparam1"))/Integer.parseInt(ConfigStrings.lookup("scoreparam2"));
    
   try
        {
            // sends the data to the server
            conn = (HttpConnection) Connector.open(submiturl);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("User-Agent", ConfigStrings.lookup("site")+" "+ConfigStrings.lookup("game")+" "+ConfigStrings.lookup("version")+";"+uuid);
            conn.setRequestProperty("Content-Type",type);
            conn.setRequestProperty("Content-Length",""+key.getBytes().length);
            out = conn.openOutputStream();
            out.write(key.getBytes());
     
            // retrieving the result
            int rc = conn.getResponseCode();
            // Any status other than 200 leaves the buffer empty and falls through to the
            // manual-entry message below.
            if (rc == HttpConnection.HTTP_OK)
            {
                // retrieving the response from server
            	inpt = conn.openDataInputStream();
                int ch;
                // Each byte becomes one char, so non-ASCII replies are not decoded as UTF-8.
                while ((ch = inpt.read()) != -1) {
                	b.append((char) ch);
                }
            }
            result = b.toString();
            if(result.length()==0) {
                result = "Sorry, submit failed. In order to submit your score please go to gamehub.example/highscore.php and fill in the following details:\nName: "+name+"\nScore: "+score+"\nCode "+code+"\n";
            } else {
                result = "Your highscore were submited, check it out at \nwww.gamehub.example\n"+result;
            }
        } catch (IOException ioe){
                result = "Sorry, submit failed. In order to submit your score please go to gamehub.example/highscore.php and fill in the following details:\nName: "+name+"\nScore: "+score+"\nCode "+code+"\n";
        } finally {


            // Each resource is closed in its own try, so a failing close does not skip the others.
            if (inpt != null){
                try {
                    inpt.close();
                } catch (IOException ioe){
                }

            }
            if (out != null){
                try {
                    out.close();
                } catch (IOException ioe){
                }
            }
            if (conn != null){
                try {
                    conn.close();
                } catch (IOException ioe){
                }
            }
        }
        if(result == null) {
                result = "Sorry, submit failed. In order to submit your score please go to www.gamehub.example/highscore.php and fill in the following details:\nName: "+name+"\nScore: "+score+"\nCode "+code+"\n";
        }
    }
    /**
     * Only resets the two flags, then sleeps in 100 ms steps forever, ignoring interrupts.
     */
    public final void run()
    {
        running = false;
        stopRequested = false;
        
        while (true)
        {
            try
            {
                sleep(100);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    /**
     * Percent-escapes only the listed characters, in lowercase hex, plus space as %20, and passes
     * every other character through unchanged; e.g. "a&b c" becomes "a%26b%20c".
     */
    private static String urlEncode(String input) {
    	StringBuffer urlEncodedParameter = new StringBuffer();  
    	char x;
    	
    	for(int n = 0; n <input.length(); n++) {
    		x = input.charAt(n);
    		switch (x) {
    			case 60: urlEncodedParameter.append("%3c"); break; // <
    			case 62: urlEncodedParameter.append("%3e"); break; // >
    			case 35: urlEncodedParameter.append("%23"); break; // #
    			case 37: urlEncodedParameter.append("%25"); break; // %
    			case 123: urlEncodedParameter.append("%7b"); break; // {
    			case 125: urlEncodedParameter.append("%7d"); break; // }
    			case 92: urlEncodedParameter.append("%5c"); break; // backslash
    			case 94: urlEncodedParameter.append("%5e"); break; // ^
    			case 126: urlEncodedParameter.append("%7e"); break; // ~
    			case 91: urlEncodedParameter.append("%5b"); break; // [
    			case 93: urlEncodedParameter.append("%5d"); break; // ]
    			case 38: urlEncodedParameter.append("%26"); break; // &
    			case 61: urlEncodedParameter.append("%3d"); break; // =
    			case 43: urlEncodedParameter.append("%2b"); break; // +
    			case 39: urlEncodedParameter.append("%27"); break; // '
    			case 32: urlEncodedParameter.append("%20"); break;
    			default:  urlEncodedParameter.append(input.charAt(n)); break;
    			}
    	}
    	return(urlEncodedParameter.toString());
    }
    public final String getResult() {
    	return result;
    }
}
