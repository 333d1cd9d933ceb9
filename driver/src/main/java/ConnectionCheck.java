/*
 * Loads the JSQL driver reflectively and connects once, using retry and trusted-authentication
 * options carried in the URL, then reports success or the failure message.
 */
import java.sql.Driver;
import java.util.Properties;

/*
 * Simple test between driver and server
 */
public class ConnectionCheck {
    public static void main (String []args) {
        try {
            ((Driver) Class.forName("com.zallevia.jsql.JSQLDriver").newInstance())
                    .connect("jdbc:JSQLConnect://sqlhost.example/database=master/connectionRetryCount=20/trustedAuthentication=true/connectionRetryWait=1000",
                    new Properties());
            System.out.println("Connection Established...");
        } catch (Exception e) {
            // Catches failures from class loading as well as from connecting.
            System.out.println("Connection Failed ..." + e.getMessage());
        }
    }
}
