/*
 * Stand-in for Branch's BranchError (io.branch.referral.BranchError).
 */
package io.branch.referral;

public class BranchError {

    private BranchError() {
    }
}
