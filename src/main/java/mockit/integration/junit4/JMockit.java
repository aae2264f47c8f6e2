package mockit.integration.junit4;

import mockit.internal.startup.Startup;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runner for JUnit 4 tests that initializes JMockit when this class is loaded.
 */
public final class JMockit extends BlockJUnit4ClassRunner
{
   /**
    * Runs once when the class loads, before any test class handled by this runner is created.
    */
   static
   {
      // Initialize JMockit as soon as this runner class is loaded.
      Startup.initializeIfPossible();
   }

   public JMockit(Class<?> testClass) throws InitializationError { super(testClass); }
}
