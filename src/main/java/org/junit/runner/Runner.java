package org.junit.runner;

import mockit.internal.startup.Startup;

import org.junit.runner.notification.RunNotifier;

/**
 * A <code>Runner</code> runs tests and notifies a <code>RunNotifier</code> of significant events as it does so.
 * You will need to subclass <code>Runner</code> when using {@link org.junit.runner.RunWith}
 * to invoke a custom runner. When creating a custom runner,
 * in addition to implementing the abstract methods here, add a constructor
 * that takes as an argument the <code>Class</code> containing your tests. Your custom runner will be instantiated
 * using this constructor.
 *
 * @see org.junit.runner.RunWith
 */
public abstract class Runner implements Describable
{
   /**
    * Every JUnit runner extends this class, so loading any runner, including the default one,
    * attempts JMockit initialization before tests are run.
    */
   static
   {
      // Initialize JMockit as soon as this class is loaded.
      Startup.initializeIfPossible();
   }

   /**
    * @return a {@link org.junit.runner.Description} showing the tests to be run by the receiver
    */
   @Override
   public abstract Description getDescription();

   /**
    * Run the tests for this runner.
    * @param notifier will be notified of events while tests are being run--tests being started, finishing, and failing
    */
   public abstract void run(RunNotifier notifier);

   /**
    * @return the number of tests to be run by the receiver
    */
   public int testCount() { return getDescription().testCount(); }
}
