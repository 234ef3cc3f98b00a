/*
 * Queues bill print jobs in memory and prints them on a background thread, choosing a 58mm driver
 * or a default driver from the stored printer's type. addPrintJob attaches the first stored
 * printer to each bill job, puts the job on a bounded queue and starts a PrintThread if none is
 * running. A timer set up in the constructor also restarts the thread every 10 seconds while jobs
 * remain. The thread handles as many jobs as were queued when it started. It removes printed jobs
 * and moves failed ones to the back with one attempt fewer, until a job's count reaches zero and
 * the job is dropped.
 */
package at.talbeno.printer.impl;

import android.content.Context;
import android.util.Log;

import at.talbeno.dto.PrintJob;
import at.talbeno.dto.PrintJobType;
import at.talbeno.dto.Printer;
import at.talbeno.printer.interfaces.IBillPrinter;
import at.talbeno.printer.interfaces.IPrinterService;
import at.talbeno.services.SystemService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PrinterSpoolerService {

    private static final String TAG = "PrinterSpoolerService";
    private static volatile PrinterSpoolerService singleInstance = null;
    private final IPrinterService printerService;
    private final SystemService systemService;

    // Printer variables
    private final IBillPrinter billPrinter;
    private final IBillPrinter billPrinter58mm;
    private final Timer printTimer;
    private final BlockingQueue<PrintJob> printJobQueue;
    private PrintThread printThread;
    private TimerTask printTimerTask;
    /**
     * Cleared by the print thread when it stops and read under the lock in startPrintThread;
     * volatile so that the timer thread and callers see the print thread's reset.
     */
    private volatile boolean isPrintThreadRunning;

    private final int PRINT_ATTEMPTS = 1;

    private PrinterSpoolerService(Context context) {
        this.systemService = SystemService.getInstance(context);
        // The queue holds at most 30 jobs. Calling add on a full ArrayBlockingQueue throws
        // IllegalStateException, which addPrintJob catches and logs, so a 31st job is lost.
        this.printJobQueue = new ArrayBlockingQueue<PrintJob>(30);
        this.printThread = new PrintThread();
        this.billPrinter58mm = new BillPrinter58mmImpl(context);
        this.billPrinter = new BillPrinterATImpl(context);
        this.printerService = PrinterServiceImpl.getInstance(context);
        this.isPrintThreadRunning = false;
        this.printTimer = new Timer();
        // Scheduled here so that queued jobs are picked up even when no further addPrintJob call
        // arrives.
        reschedulePrintThread();
    }

    public static PrinterSpoolerService getInstance(Context context) {
        if (singleInstance == null) {
            synchronized (PrinterSpoolerService.class) {
                if (singleInstance == null) {
                    singleInstance = new PrinterSpoolerService(
                            context.getApplicationContext());
                }
            }
        }
        return singleInstance;
    }

    public void addPrintJob(PrintJob printJob) {
        try {
            switch (printJob.type) {
                case PrintJobType.BILL: {
                    // getPrinter(null) returns the first stored printer row, so every bill goes to
                    // that one printer. With no printer stored, the job is logged and dropped, and
                    // a4 is forced to false for bills.
                    Printer printer = printerService.getPrinter(null);
                    if (printer != null) {
                        printJob.printer = printer;
                        printJob.a4 = false;
                        printJobQueue.add(printJob);
                    } else {
                        Log.e(TAG, "addPrintJob() - Bluetooth printer is not setup.");
                    }
                    break;
                }

                // Other job types are not queued, yet the thread is still started and simply
                // finishes if the queue is empty.
                default:
                    break;
            }

            startPrintThread();
            // After the constructor's call the timer task already exists, so this call leaves it
            // unchanged.
            reschedulePrintThread();
            Log.i(TAG, "addPrintJob() - Total Jobs : " + printJobQueue.size());
        } catch (Exception e) {
            Log.e(TAG, "addPrintJob() - " + e.toString());
        }
    }

    /**
     * A finished Thread cannot be started again, so a fresh PrintThread is created each time. The
     * timer and addPrintJob both call this, so the check and the flag are set under one lock,
     * before the thread starts.
     */
    private synchronized void startPrintThread() {
        if (printThread != null && isPrintThreadRunning) {
            Log.i(TAG, "addPrintJob() - PrintThread already active");
        } else {
            isPrintThreadRunning = true;
            printThread = new PrintThread();
            printThread.start();
            Log.i(TAG, "addPrintJob() - START PrintThread");
        }
    }

    private void reschedulePrintThread() {
        try {
            // The null check keeps exactly one repeating task. It first fires 500 ms after
            // scheduling and then every 10000 ms, and starts a thread only when jobs are waiting.
            if (printTimerTask == null) {
                printTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (printJobQueue.size() > 0) {
                            startPrintThread();
                        }
                    }
                };
                printTimer.schedule(printTimerTask, 500, 10000);
            }
        } catch (Exception e) {
            Log.e(TAG, "reschedulePrintThread() - " + e.toString());
        }
    }

    private class PrintThread extends Thread {

        @Override
        public void run() {
            boolean result;
            try {
                int i = 0;
                // The count is taken once, so jobs added during this run wait for the next start,
                // and a failed job moved to the back is not retried in the same run. With 3 jobs
                // queued, the loop makes exactly 3 passes.
                int totalJobs = printJobQueue.size();
                Log.i(TAG, "PrintThread run() - print job : " + totalJobs);
                while (i < totalJobs) {
                    // peek leaves the job at the head; the branches below remove it with poll, so
                    // the next pass sees the following job.
                    PrintJob printJob = printJobQueue.peek();
                    i++;

                    // A job whose attempt count has dropped to zero or below is discarded without
                    // printing. For example, a job with 1 attempt left fails once, is requeued
                    // with 0, and is removed on the next run.
                    if (printJob.failedPrintAttempt <= 0) {
                        Log.e(TAG, "PrintThread run() - print failed attempts limit reached. ");
                        printJobQueue.poll();
                    } else {
                        if (printJob.type == PrintJobType.BILL) {
                            result = printJobBill(printJob);
                            postPrintJob(result, printJob, printJob.type);
                            Thread.sleep(100);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "PrintThread - run()"
                        + e.toString());
                e.printStackTrace();
            } finally {
                Log.i(TAG, "PrintThread run() - STOPPED");
                // Reset in finally so that, even after an exception mid-run, startPrintThread can
                // launch a new thread.
                isPrintThreadRunning = false;
            }

        }

        /**
         * On failure the job is taken off the head and added to the tail, which keeps the other
         * jobs in order; printType only feeds the log label.
         */
        private void postPrintJob(boolean result, PrintJob printJob, int printType) {
            if (result) {
                printJobQueue.poll();
            } else {
                printJob.failedPrintAttempt--;
                Log.e(TAG,
                        "PrintThread postPrintJob() - failed to print "
                                + getJobName(printType)
                                + ". attempts remaining - "
                                + printJob.failedPrintAttempt);
                printJobQueue.poll();
                printJobQueue.add(printJob);
            }
        }
    }

    private boolean printJobBill(PrintJob printJob) {
        try {
            String result;
            // A printer whose type is exactly MM58 uses the 58mm driver, and any other type uses
            // the default one. A null type throws, and the catch turns that into a failed attempt.
            if (printJob.printer.type.equals("MM58")) {
                Log.i(TAG, "printJobBill() - bill print on 58mm printer.");
                result = billPrinter58mm.printBills((List) printJob.object, printJob.noOfSlipCopies,
                                                    printJob.senderIp);

            } else {
                result = billPrinter.printBills((List) printJob.object, printJob.noOfSlipCopies,
                                                printJob.senderIp);
            }

            Log.i(TAG, "printJobBill() - Result : " + result);
            // Success means the driver's message equals this exact string. Any other text, or a
            // null result caught as an exception, counts as a failure and uses up an attempt.
            return result.equals("Print Successful.");
        } catch (Exception e) {
            Log.e(TAG, "printJobBill() - " + e.toString());
            return false;
        }
    }

    /**
     * Maps a PrintJobType code to its constant name for log messages; an unlisted code gives
     * UNKNOWN.
     */
    private String getJobName(int id) {
        String name;
        switch (id) {
            case PrintJobType.BILL:
                name = "BILL";
                break;
            case PrintJobType.ORDER:
                name = "ORDER";
                break;
            case PrintJobType.KITCHENMESSAGE:
                name = "KITCHENMESSAGE";
                break;
            case PrintJobType.ORDERSUM:
                name = "ORDERSUM";
                break;
            case PrintJobType.CANCELATIONS:
                name = "CANCELATIONS";
                break;
            case PrintJobType.TURNOVER:
                name = "TURNOVER";
                break;
            case PrintJobType.CONSUMPTION:
                name = "CONSUMPTION";
                break;
            case PrintJobType.GROUPS_TURNOVER:
                name = "GROUPS_TURNOVER";
                break;
            case PrintJobType.CANCELATION:
                name = "CANCELATION";
                break;
            case PrintJobType.ALL_IN_ONE_SLIP:
                name = "ALL_IN_ONE_SLIP";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        return name;
    }

}
