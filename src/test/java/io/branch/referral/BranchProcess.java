package io.branch.referral;

/** Ends Branch as the end of the app's process would, so that the next start sets it up anew. */
public class BranchProcess {
    public static void end() {
        // Run after each test so that the next Page starts a new Branch session.
        Branch.shutDown();
    }
}
