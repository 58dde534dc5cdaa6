/*
 * Runs a startup self test on a new EZPayment: initialise from the system folder, set the terminal
 * id, check every account, then require a valid session for every account. The first failing stage
 * logs its reason to stderr and returns false; progress messages go to stdout only when verbose is
 * non-zero.
 */
package com.quarera.ezpayment.core;

public final class SelfTester extends CoreUtils {
    private EZPayment payment;
    private int verbose;

    private void log(String msg) {
        if (this.verbose != 0) {
            debug(msg);
        }

    }

    public final boolean runSelfTest(String sysFolderPath, String terminalId, int verbose) {
        this.payment = new EZPayment();
        this.verbose = verbose;
        this.log("EZPayment Version:" + EZPayment.getVersion());
        this.log("Start Self Test:");
        // Only the break after the session check leaves this block on success; every other path
        // returns false inside it.
        allPassed:
        {
            if (this.initPayment(sysFolderPath)) {
                this.payment.setTermID(terminalId);
                this.log("init test success");
                if (this.checkAccounts()) {
                    this.log("check account success");
                    if (this.updateBankKeys()) {
                        this.log("update bank key success");
                        break allPassed;
                    }

                    logError("Can't update bank key");
                    return false;
                }

                logError("check account failed");
            } else {
                logError("Config load failed");
            }

            return false;
        }

        this.log("All test success");
        return true;
    }

    private boolean checkAccounts() {
        // Any of the three listed exceptions counts as a failed check; with zero accounts the loop
        // passes.
        for(int i = 0; i < this.payment.getAccounts(); ++i) {
            try {
                if (!this.payment.checkAccount(i)) {
                    return false;
                }
            } catch (EZPaymentExceptions.EZPExceptionConfigError e) {
                return false;
            } catch (EZPaymentExceptions.EZPExceptionDataPrepareFailed e) {
                return false;
            } catch (EZPaymentExceptions.EZPExceptionNetworkTimeout e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Passes only when hasValidSession is true for every account index, so zero accounts passes.
     */
    private boolean updateBankKeys() {
        for(int i = 0; i < this.payment.getAccounts(); ++i) {
            if (!this.payment.hasValidSession(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps both init exceptions to false so runSelfTest can report a config load failure.
     */
    private boolean initPayment(String sysFolderPath) {
        try {
            this.payment.init(sysFolderPath);
            return true;
        } catch (EZPaymentExceptions.EZPExceptionInitFailed e) {
            return false;
        } catch (EZPaymentExceptions.EZPExceptionConfigError e) {
            return false;
        }
    }
}
