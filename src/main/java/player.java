/**
 * Holds one method that prints a fixed string to standard output.
 */
public class player{

    public void printStr(){
        System.out.println("sadaodiads");
    }

}
