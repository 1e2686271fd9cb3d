package ir.ralrovo.riaziamoz;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellTest extends AppTestBase {
    @Test public void startsAndLogsIn() {
        launch();
        System.out.println("CLOCK " + System.currentTimeMillis());
        login();
        System.out.println(screen());
        assertTrue(screen().contains(STUDENT_NAME));
    }
}
