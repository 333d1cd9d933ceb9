/*
 * Prints the local host name and writes it, under a header line, to MachineName.txt in the working
 * directory. If the file cannot be opened, fout stays null and only the console output happens.
 * The file is opened before the lookup, so a failed host lookup leaves it empty and prints the
 * exception instead. The finally block closes the file in either case.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility class that writes the local machine name to a file on the file system.
 */
public class MachineName{

      public static void main(String[] args){
            String name = "MachineName.txt";
            FileOutputStream fout = null;

            try {
                  fout = new FileOutputStream(name);
            }
            catch (IOException e){
            }

            try {
                  String host = InetAddress.getLocalHost().getHostName();
                  System.out.println("Your machine name is:" + host);

                  String mn = "Machine Name:\n" + host;

                  if (fout != null){
                        try{
                              // getBytes uses the platform default charset; the file ends up with
                              // two lines, the header and the host name, and no trailing newline.
                              fout.write(mn.getBytes());
                              System.out.println("Machine name written to:" + name);
                        }
                        catch (IOException e){
                        }
                  }
            }
            catch (UnknownHostException e) {
                  System.out.println(e);
            }
            finally {
                  if (fout != null){
                        try{
                              fout.close();
                        }
                        catch (IOException e){
                        }
                  }
            }
      }

}
