package example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExampleHostTest {
    @Test
    void commandRunsAScriptAndChatReachesItsChattedHandler() throws Exception {
        Files.createDirectories(Path.of("Scripts"));
        Files.writeString(Path.of("Scripts", "greeter.luau"), """
                print('greeter ready')
                game.Players.LocalPlayer.Chatted:Connect(function(msg) print('heard ' .. msg) end)
                """);
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            ExampleHost host = new ExampleHost();
            host.accept("/sb run greeter");
            host.accept("hello world");
        } finally {
            System.setOut(original);
        }
        String out = captured.toString();
        assertTrue(out.contains("[PRINT]: greeter ready"), out);
        assertTrue(out.contains("[PRINT]: heard hello world"), out);
    }
}
