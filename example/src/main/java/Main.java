public class Main {
    public static void main(String[] args) {
        // Java sees the generated extension as a static method of the file class, under the JVM name shoutExtension.
        System.out.println(TextKt.shoutExtension("hello"));
    }
}
