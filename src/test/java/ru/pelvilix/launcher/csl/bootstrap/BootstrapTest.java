package ru.pelvilix.launcher.csl.bootstrap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BootstrapTest {
    private final Path dir = Paths.get(GlobalSettings.bootstrapPath);

    @BeforeEach
    void removeBootstrapDir() throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void makesTheMissingBootstrapDir() {
        new Bootstrap();
        assertTrue(Files.isDirectory(dir));
    }
}
