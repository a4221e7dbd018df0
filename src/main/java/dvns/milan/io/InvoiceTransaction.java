/*
 * Client side of invoicing: it lists a client's invoice rows and a patient's invoices, payments
 * and invoice entries, creates invoices for a set of patients and records one payment. Every
 * method catches any exception itself, shows it with MsgDlg.showException and returns what it has
 * so far, such as a partial or empty list or a payment id of 0. Money amounts are sent as UTF text
 * and parsed with Float. The reply lists end with a 0 id and are sorted by their natural order
 * before being returned.
 */
package dvns.milan.io;

import dvns.gui.MsgDlg;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.InvoiceEntry;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientInvoice;
import dvns.milan.data.PatientPayment;
import dvns.milan.data.Session;
import dvns.milan.editors.InvoicesDialog;
import dvns.milan.editors.PaymentEntryDialog;
import dvns.util.DateUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.Collections;

import org.joda.time.LocalDate;

public class InvoiceTransaction extends Transaction
{
    /**
     * The request carries the client id, facility id, settled-filter id and start date text. Each
     * reply row gives a patient id, invoice id and the invoiced and paid amounts, and every row
     * uses the facility argument.
     */
    public static java.util.List<InvoicesDialog.InvoiceRow> getInvoiceRows(MilanIO io, Session session, Client client, Facility facility, Lookup.YesNoBoth inclSettled, String startD)
    {
        java.util.List<InvoicesDialog.InvoiceRow> list = new java.util.ArrayList<InvoicesDialog.InvoiceRow>();

        try
        {
            log("Milan_GetInvoiceRows", 1);
            java.io.DataOutput dos = io.getComm().getOutput("Milan_GetInvoiceRows", 1);
            dos.writeInt(client.getId());
            dos.writeInt(facility.getId());
            dos.writeInt(inclSettled.getId());
            dos.writeUTF(startD);
            DataInput dis = io.getComm().getInput();
            processReturnHeader(dis, 1);

            int ptId = 1;
            while ((ptId = dis.readInt()) != 0)
            {
                Patient pt = session.getPatient(ptId);
                int invId  = dis.readInt();
                // For example, the text "12.5" becomes 12.5f; text that does not parse throws
                // NumberFormatException, which the catch below turns into a dialog while keeping
                // the rows already read.
                float invAmt = (new Float(dis.readUTF())).floatValue();
                float payAmt = (new Float(dis.readUTF())).floatValue();

                InvoicesDialog.InvoiceRow row = new InvoicesDialog.InvoiceRow(pt, invId, facility, invAmt, payAmt);

                // The row is built before the check, but a row whose patient is not found in the
                // session is dropped.
                if(pt != null)
                    list.add(row);
            }
        }
        catch (Exception e)
        {
            MsgDlg.showException(null, e);
        }
        // Sorting relies on InvoiceRow's own compareTo.
        if(list.size() > 1)
            Collections.sort(list);
        return list;
    }

    /**
     * The request is the patient id. Each record is an invoice id, facility id, billed and paid
     * amounts as text and a start date, and the facility is resolved through the session.
     */
    public static java.util.List<PatientInvoice> getPatientInvoices(MilanIO io, Session session, Patient pt)
    {
        java.util.List<PatientInvoice> list = new java.util.ArrayList<PatientInvoice>();

        try
        {
            log("Milan_GetInvoicesByPatient", 1);
            java.io.DataOutput dos = io.getComm().getOutput("Milan_GetInvoicesByPatient", 1);
            dos.writeInt(pt.getId());
            DataInput dis = io.getComm().getInput();
            processReturnHeader(dis, 1);

            int invId = 1;
            while ((invId = dis.readInt()) != 0)
            {
                int facId = dis.readInt();
                float billed = (new Float(dis.readUTF())).floatValue();
                float payed  = (new Float(dis.readUTF())).floatValue();
                LocalDate startD = DateUtils.UTF2LocalDate(dis.readUTF());
                Facility fac = session.getFacility(facId);
                PatientInvoice inv = new PatientInvoice(invId, pt, fac, billed, payed, startD, false);

                if(inv != null)
                    list.add(inv);
            }
        }
        catch (Exception e)
        {
            MsgDlg.showException(null, e);
        }
        if(list.size() > 1)
            Collections.sort(list);
        return list;
    }

    /**
     * The request is the patient id. Each record is a payment id, facility id, amount text,
     * payment date, note and a 1-based payment method code.
     */
    public static java.util.List<PatientPayment> getPatientPayments(MilanIO io, Session session, Patient pt)
    {
        java.util.List<PatientPayment> list = new java.util.ArrayList<PatientPayment>();

        try
        {
            log("Milan_GetPatientPayments", 1);
            java.io.DataOutput dos = io.getComm().getOutput("Milan_GetPatientPayments", 1);
            dos.writeInt(pt.getId());
            DataInput dis = io.getComm().getInput();
            processReturnHeader(dis, 1);

            int payId = 1;
            while ((payId = dis.readInt()) != 0)
            {
                int facId = dis.readInt();
                float amount = (new Float(dis.readUTF())).floatValue();
                LocalDate payDate = DateUtils.UTF2LocalDate(dis.readUTF());
                String note       = dis.readUTF();
                // A method code of 1 selects the first PayMethod constant.
                PaymentEntryDialog.PayMethod payMeth = PaymentEntryDialog.PayMethod.values()[dis.readInt() - 1];
                Facility fac = session.getFacility(facId);
                PatientPayment payment = new PatientPayment(payId, pt, fac, amount, payDate, payMeth, note, false);

                if(payment != null)
                    list.add(payment);
            }
        }
        catch (Exception e)
        {
            MsgDlg.showException(null, e);
        }
        if(list.size() > 0)
            Collections.sort(list);
        return list;
    }

    /**
     * Loads the entries of one invoice; the request is the invoice id.
     */
    public static java.util.List<InvoiceEntry> getInvoiceEntries(MilanIO io, Session session, int invId)
    {
        java.util.List<InvoiceEntry> entries = new java.util.ArrayList<InvoiceEntry>();

        try
        {
            log("Milan_GetInvoiceEntries", 1);
            java.io.DataOutput dos = io.getComm().getOutput("Milan_GetInvoiceEntries", 1);
            dos.writeInt(invId);
            DataInput dis = io.getComm().getInput();
            processReturnHeader(dis, 1);

            int entId = 1;
            while ((entId = dis.readInt()) != 0)
            {
                // The patient id is the first field after the entry id, and entries whose patient
                // is not in the session are dropped; the facility stays a raw id.
                Patient pt = session.getPatient(dis.readInt());
                int facId = dis.readInt();
                float billed = (new Float(dis.readUTF())).floatValue();
                String notes = dis.readUTF();
                LocalDate servD = DateUtils.UTF2LocalDate(dis.readUTF());
                InvoiceEntry entry = new InvoiceEntry(entId, invId, billed, pt, facId, notes, servD, false);

                if(pt != null)
                    entries.add(entry);
            }
        }
        catch (Exception e)
        {
            MsgDlg.showException(null, e);
        }
        if(entries.size() > 1)
            Collections.sort(entries);

        return entries;
    }

    /**
     * Sends each patient id and then a 0 to end the list. Errors are only shown in a dialog, so
     * the caller cannot tell whether the invoice was created.
     */
    public static void createInvoice(Session session, MilanIO io,  java.util.List<Patient> pats) 
    {
        try 
        {
            log("Milan_PutPatientInvoice", 1);
            java.io.DataOutput dos = io.getComm().getOutput("Milan_PutPatientInvoice", 1);

            for(Patient pt : pats)
                dos.writeInt(pt.getId());

            dos.writeInt(0);
            DataInput dis = io.getComm().getInput();
            processReturnHeader(dis, 1);
        }
        catch(Exception e)
        {
            MsgDlg.showException(null, e);
        }
    }

    /**
     * Returns the new payment id from the server, or 0 if any step fails. The amount is sent as
     * its Float text form, followed by the method id and the details.
     */
    public static int makePayment(MilanIO io, Patient pt, int note_id, String note_txt, float amt, PaymentEntryDialog.PayMethod pm, String details) 
    {
        int id = 0;
        DataInput dis = null;
        // For example, 12.5f becomes "12.5", the same text form that the readers above parse back.
        String instr = new Float(amt).toString();
        
        try
        {
            log("Milan_PutPatientPayment", 1);
            java.io.DataOutput dos = io.getComm().getOutput("Milan_PutPatientPayment", 1);
            dos.writeInt(pt.getId());
            dos.writeInt(note_id);
            dos.writeUTF(note_txt);
            dos.writeUTF(instr);
            dos.writeInt(pm.getId());
            dos.writeUTF(details);
            
            dis = io.getComm().getInput();
            processReturnHeader(dis, 1);
            // The new id is the first value after the reply header, and it stays 0 if any earlier
            // step threw.
            id = dis.readInt();
        }
        catch (Exception e)
        {
            MsgDlg.showException(null, e);
        }
        return id;
    }
}
