/*
 * Sends requests to a score server on a background thread and reports the outcome through fields
 * that the caller polls. send builds a query with the credentials, Base64-encodes it into the URL
 * path and starts a thread running run. run checks the credentials locally in mode 0, fetches the
 * URL and sets resultCode and the game's requestStatus, then sets finished. Mode 2 reads the
 * response as an image instead of text. There is one shared instance, so a second send overwrites
 * the request fields of the one before.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class ScoreClient
    implements Runnable
{

    private KybernatorGame game;
    private char base64Chars[];
    private byte base64Index[];
    public boolean enabled;
    public boolean active;
    public String userName;
    public String password;
    public String defaultUser;
    private String requestUrl;
    public String response;
    public boolean finished;
    public int requestAction;
    public int requestArg;
    public int resultCode;
    private static ScoreClient instance;
    /**
     * 0 means credential-checked text request, 1 plain text fetch, 2 image download. send always
     * resets it to 0 before starting its thread.
     */
    public int requestMode;
    public ScriptRunner downloadedImage;

    private ScoreClient()
    {
        base64Chars = new char[64];
        base64Index = new byte[128];
        enabled = false;
        active = false;
        userName = "DEFAULTUSER";
        password = "^PASSWORD^";
        defaultUser = "DEFAULTUSER";
        requestMode = 0;
        game = KybernatorGame.getInstance();
        // Base64 alphabet and its reverse lookup table
        int index = 0;
        for(char c = 'A'; c <= 'Z'; c++)
            base64Chars[index++] = c;

        for(char c = 'a'; c <= 'z'; c++)
            base64Chars[index++] = c;

        for(char c = '0'; c <= '9'; c++)
            base64Chars[index++] = c;

        base64Chars[index++] = '+';
        base64Chars[index++] = '/';
        for(int i = 0; i < base64Index.length; i++)
            base64Index[i] = -1;

        for(int i = 0; i < 64; i++)
            base64Index[base64Chars[i]] = (byte)i;
    }

    public static ScoreClient getInstance()
    {
        if(instance == null)
            instance = new ScoreClient();
        return instance;
    }

    public void send(int action, int arg, String extraParams)
    {
        requestMode = 0;
        // Action -1 is ignored entirely: no thread starts, and finished and response keep their
        // old values.
        if(action == -1)
            return;
        requestAction = action;
        requestArg = arg;
        // extraParams is added as given, after a separating '&', so it must already be in
        // key=value&... form.
        String query = (new StringBuffer()).append("a=").append(action).append("&uid=").append(userName).append("&pwd=").append(password).append("&").append(extraParams).toString();
        response = "";
        requestUrl = (new StringBuffer()).append("https://highscores.example/score/").append(base64Encode(query)).toString();
        Thread thread = new Thread(this);
        // finished is cleared before the thread starts, so a caller polling it can't see true left
        // over from the previous request.
        finished = false;
        thread.start();
    }

    public void run()
    {
        // -1 means no error. Anything else set below also makes requestStatus 1 at the end.
        resultCode = -1;
        if(requestMode == 0)
        {
            // Credentials are checked locally before contacting the server
            if(userName == null || userName.length() == 0 || userName.equals("DEFAULTUSER"))
                resultCode = 6;
            else
            if(password == null || password.length() == 0 || password.equals("^PASSWORD^"))
                resultCode = 7;
            else
            if(userName.length() < 4)
                resultCode = 8;
            else
            if(password.length() < 4)
                resultCode = 9;
            else
            {
                response = fetchUrl(requestUrl);
                response = base64Decode(response);
                if(response.length() > 0)
                {
                    if(response.charAt(0) == 'O' && response.charAt(1) == 'K')
                        game.requestStatus = 0;
                    else
                    if(response.charAt(0) == 'E')
                        resultCode = response.charAt(1) - 48;
                    else
                        resultCode = 0;
                } else
                {
                    // An empty decoded reply, whether from a failed fetch or an empty body, counts
                    // as error 0.
                    resultCode = 0;
                }
            }
        } else
        if(requestMode == 1)
        {
            response = fetchUrl(requestUrl);
            if(response.length() > 0)
                game.requestStatus = 0;
            else
                resultCode = 0;
        } else
        if(requestMode == 2)
        {
            response = fetchUrl(requestUrl);
            if(response.length() > 0)
                game.requestStatus = 0;
            else
                resultCode = 0;
        }
        // Success sets requestStatus 0 and leaves resultCode at -1. Codes 6–9 come from the local
        // checks and never reach the network.
        if(resultCode != -1)
            game.requestStatus = 1;
        // Set last, so callers that see finished can read resultCode, response and the image.
        finished = true;
    }

    private String fetchUrl(String url)
    {
        byte bytes[] = null;
        InputStream inputStream = null;
        try
        {
            inputStream = Connector.openInputStream(url);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int ch;
            while((ch = inputStream.read()) != -1) 
                baos.write(ch);
            bytes = baos.toByteArray();
        }
        catch(Exception e)
        {
            // Any read failure becomes error 0. Whatever was read before it is discarded and the
            // method returns "".
            resultCode = 0;
        }
        try
        {
            inputStream.close();
        }
        catch(Exception e) { }
        // In mode 2 the bytes are turned into an image and "OK" is returned instead of the raw
        // data. If decoding fails, the method falls back to returning "".
        if(requestMode == 2 && bytes != null)
            try
            {
                downloadedImage = ScriptRunner.createImage(bytes, 0, bytes.length);
                return "OK";
            }
            catch(Exception e)
            {
                bytes = null;
                downloadedImage = null;
            }
        // The text is built with the platform default charset.
        if(bytes != null && bytes.length > 0)
            return new String(bytes);
        else
            return "";
    }

    public String base64Encode(String str)
    {
        String result = "";
        try
        {
            char inputChars[] = str.toCharArray();
            int inputLength = inputChars.length;
            // outputLength counts only the significant characters, ceil(4n/3). The array is padded
            // up to a multiple of 4. For example, 2 input chars give 3 significant chars in a
            // 4-char array.
            int outputLength = (inputLength * 4 + 2) / 3;
            char outputChars[] = new char[((inputLength + 2) / 3) * 4];
            int inputIndex = 0;
            int outputIndex = 0;
            while(inputIndex < inputLength) 
            {
                // Only the low 8 bits of each char are kept, so characters above 255 lose their
                // high bits.
                int i = inputChars[inputIndex++] & 0xff;
                int j = inputIndex < inputLength ? inputChars[inputIndex++] & 0xff : 0;
                int k = inputIndex < inputLength ? inputChars[inputIndex++] & 0xff : 0;
                int sextet1 = i >>> 2;
                int sextet2 = ((i & 3) << 4) | (j >>> 4);
                int sextet3 = ((j & 0xf) << 2) | (k >>> 6);
                int sextet4 = k & 0x3f;
                outputChars[outputIndex++] = base64Chars[sextet1];
                outputChars[outputIndex++] = base64Chars[sextet2];
                // Slots at or past outputLength become '='. For "ab", slot 3 is at position 3 ≥ 3,
                // so the output ends in a single '='.
                outputChars[outputIndex] = outputIndex >= outputLength ? '=' : base64Chars[sextet3];
                outputIndex++;
                outputChars[outputIndex] = outputIndex >= outputLength ? '=' : base64Chars[sextet4];
                outputIndex++;
            }
            for(int pos = 0; pos < outputChars.length; pos++)
                result = (new StringBuffer()).append(result).append(String.valueOf(outputChars[pos])).toString();

        }
        catch(Exception e) { }
        return result;
    }

    public String base64Decode(String str)
    {
        String result = "";
        try
        {
            char inputChars[] = str.toCharArray();
            int inputLength = inputChars.length;
            int dataLength = inputLength;
            // Trailing '=' padding is stripped before decoding, so the length used below covers
            // only data characters.
            while(dataLength > 0 && inputChars[dataLength - 1] == '=') 
                dataLength--;
            // For "YWI=", the data length is 3 and (3*3)/4 gives 2 bytes.
            int bytesLength = (dataLength * 3) / 4;
            byte bytes[] = new byte[bytesLength];
            int inputIndex = 0;
            int bytesIndex = 0;
            while(inputIndex < dataLength) 
            {
                char c1 = inputChars[inputIndex++];
                char c2 = inputChars[inputIndex++];
                // A missing third or fourth character counts as 'A', which is 0, and the length
                // checks below drop the bytes that exist only because of it.
                char c3 = inputIndex < dataLength ? inputChars[inputIndex++] : 'A';
                char c4 = inputIndex < dataLength ? inputChars[inputIndex++] : 'A';
                byte b1 = base64Index[c1];
                byte b2 = base64Index[c2];
                byte b3 = base64Index[c3];
                byte b4 = base64Index[c4];
                int out1 = b1 << 2 | b2 >>> 4;
                int out2 = (b2 & 0xf) << 4 | b3 >>> 2;
                int out3 = (b3 & 3) << 6 | b4;
                bytes[bytesIndex++] = (byte)out1;
                if(bytesIndex < bytesLength)
                    bytes[bytesIndex++] = (byte)out2;
                if(bytesIndex < bytesLength)
                    bytes[bytesIndex++] = (byte)out3;
            }
            result = new String(bytes);
        }
        catch(Exception e) { }
        return result;
    }
}
