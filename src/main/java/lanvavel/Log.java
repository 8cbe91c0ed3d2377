/*
 * Prints each log message as a line on standard output.
 */
package lanvavel;

public class Log {
    public static void log(String str) {
      System.out.println(str);        
    }
}
