public class Main {
    public static void main(String[] args) {
        // Java sees the generated extension as a static method of the file class.
        System.out.println(TextKt.shout("hello"));
    }
}
