/*
 * Holds the terms under which a payor pays for a service code: rate, service, durations, rate set
 * and effective, expires and bill-expires dates, plus a flag marking it as needing sync. validate
 * and equals check these terms field by field, and compareTo orders by expiry date. The nested
 * PerformItem carries one rate change. perform sends a batch of them as Milan_PutCodePayor, then
 * shows any server messages in error dialogs.
 */
package dvns.milan.data;

import dvns.gui.MsgDlg;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

public class CodePayor implements Comparable, Serializable
{
    private int       _code;
    private int       _rate;
    private int       _txService;
    private int       _minDur;
    private int       _defaultDur;
    private LocalDate _effective;
    private LocalDate _expires;
    private LocalDate _billExpires;
    
    private Payor     _payor;
    private Lookup    _rateSet;
    private DurationSet _durationSet;
    /**
     * Set by the constructor's isDirty argument or by setDirty and read through getSync; nothing
     * in this class clears it.
     */
    private boolean   _needSync = false;

    public CodePayor( int code, int rate, int txService, int minDur, int defaultDur, Lookup rateSet, LocalDate effective, LocalDate expires, LocalDate billExpires, Payor payor, DurationSet durationSet, boolean isDirty )
    {
        _code          = code;
        _payor         = payor;
        _rateSet       = rateSet;
        _durationSet   = durationSet;
        _rate          = rate;
        _txService     = txService;
        _effective     = effective;
        _expires       = expires;
        _billExpires   = billExpires;
        _minDur        = minDur;        
        _defaultDur    = defaultDur;
        _needSync      = isDirty;
    }
    
    
    public int getCode()
    {
        return _code;
    }
    
    public Payor getPayor()
    {
        return _payor;
    }
    
    public int getRate()
    {
        return _rate;
    }
    
    public Lookup getRateSet()
    {
        return _rateSet;
    }
    
    public int getTxService()
    {
        return _txService;
    }
    
    public int getMinDur()
    {
        return _minDur;
    }
    
    public int getDefaultDur()
    {
        return _defaultDur;
    }
    
    public LocalDate getEffective()
    {
        return _effective;
    }
    
    public LocalDate getExpires()
    {
        return _expires;
    }
    
    public LocalDate getBillExpires()
    {
        return _billExpires;
    }
    
    public DurationSet getDurationSet()
    {
        return _durationSet;
    }
    
    public boolean getSync()
    {
        return _needSync;
    }
    
    
    public String toString()
    {
        return _payor + " " + _code;
    }

    public void setDirty()
    {
      _needSync = true;
    }

    public void setCode( int code )
    {
        _code = code;
    }
    
    public Object validate()
    {  
        // Checks run in this order, and the first failure's message is returned, with null meaning
        // valid. Equal expires and effective dates pass, since only an earlier date fails.
        if ( _effective == null )
        {
           return "Effective may not be blank";

        }
        
       if ( _expires == null ) 
       {
           return "Expires may not be blank";
       } 
       
       if ( _billExpires == null )
       {
           return "BillExpires may not be blank";
       }
       
       if ( _rate == 0 )
       {
           return "Rate may not be zero";
       }
       
       if ( _code == 0 )
       {
           return "Code may not be zero";
       }
       
       if ( _txService == 0 )
       {
           return "TxService may not be zero";
       }
       
       if ( _expires.compareTo( _effective ) < 0 )
       {
           return "Expires must be after effective";
       }
       
       if ( _billExpires.compareTo( _effective ) < 0 )
       {
           return "BillExpires must be after effective";
       }
       
       return null;
    }

     
    public boolean equals( CodePayor cp )
    {
        // Compares every term except the dirty flag. The rate set is compared by reference, the
        // duration set with equals, and dates with compareTo, so equal dates held in different
        // objects match.
        if ( _code != cp._code )
        {
            return false;
        }
        else if ( _payor.getId() != cp._payor.getId() )
        {
            return false;
        }
        else if ( _rateSet != cp._rateSet )
        {
            return false;
        }
        else if ( _minDur != cp._minDur )
        {
            return false;
        }
        else if ( _defaultDur != cp._defaultDur )
        {
            return false;
        }
        else if ( ! _durationSet.equals(cp._durationSet) )
        {
            return false;
        }
        else if ( _rate != cp._rate ) 
        {
            return false;
        }
        else if ( _txService != cp._txService )
        {
            return false;
        }
        if ( _effective.compareTo( cp._effective ) != 0 )
        {
            return false;
        }
        else if ( _expires.compareTo( cp._expires ) != 0 )
        {
            return false;
        }
        else if (  _billExpires.compareTo( cp._billExpires ) != 0 )
        {
            return false;
        }
        
        return true;
    }
    
    
    public int hashCode()
    {
        // Combines only code, payor id and rate, all of which equals also compares, so equal
        // objects share a hash.
        return _code ^ _payor.getId() ^ _rate;
    }
       
    public int compareTo( Object o )
    {
        // Orders by expiry date alone; the argument must be a CodePayor, or the cast throws
        // ClassCastException.
        CodePayor cp = (CodePayor) o;
        return _expires.compareTo( cp.getExpires() );
    }

    
    public static class PerformItem implements Serializable
    {
        private float      _rate;
        private LocalDate  _effective; 
        private Code       _code;  
        private String     _minutes; 
        private Payor      _payor; 
        private Lookup     _rateSet;
        
        
        public PerformItem(float rate, String minutes, LocalDate effective, Code code, Payor payor, Lookup rateSet)
        {
            _rate = rate;
            _minutes = minutes;
            _effective = effective;
            _code = code;
            _payor = payor;
            _rateSet = rateSet;
        }
    
        public float getRate()
        { 
            return _rate; 
        }
    
        public LocalDate getEffective()
        { 
            return _effective; 
        }
        
        public Code getCode()
        { 
            return _code; 
        }
        
        public String getMinutes()
        { 
            return _minutes; 
        }
        
        public Payor getPayor()
        { 
            return _payor; 
        }
        
        public Lookup getRateSet()
        { 
            return _rateSet; 
        }
        
        public void setRate( float rate )
        { 
            _rate  = rate; 
        }
        
        public void setEffective( LocalDate date )
        { 
            _effective = date; 
        }
       
        public Object validate()
        {  
            // A rate of zero passes; only negative rates are rejected.
            if ( _rate < 0 )
            {
               return "Rate must be greater than zero";
            }
            
            if ( _code == null )
            {
               return "Service nust not be blank";
            }
            
            if ( _payor == null )
            {
                return "Payor must not be blank";
            }
            
            if ( _rateSet == null )
            {
                return "RateSet must not be blank";
            }
            
            // Effective dates before today are rejected, while today itself passes.
            if ( _effective.compareTo(new LocalDate()) < 0 )
            {
                return "Effective must not be in past";
            }
            
            return null;
        }
    }
    
    public static void perform( List<CodePayor.PerformItem> performItemList, Component parent, HTTPComm transport) throws Exception
    {
        DataOutput out = transport.getOutput("Milan_PutCodePayor", 1 );
      
        for ( PerformItem pi : performItemList )
        {
            // Each item is written as rate set id, payor id, code id, the effective date as an SQL
            // date string, and the rate as its float string, so 12.5f becomes "12.5".
            out.writeInt( pi.getRateSet().getId() );
            out.writeInt( pi.getPayor().getId() ); 
            out.writeInt( pi.getCode().getId() ); 
            out.writeUTF( DateUtils.formatSQLDate(pi.getEffective()));
            out.writeUTF( pi.getRate() + "" );
        }
        
        // A zero int ends the item list, and the reply header is read only after it.
        out.writeInt( 0 ); 
         
        Transaction.ReturnHeader rh = Transaction.processReturnHeader(transport.getInput(), 1 );
        String message = ""; 
        
        // Messages are grouped 20 per dialog, each on its own line. With 45 messages, index 20
        // shows the first 20 and restarts the batch with i at 1. Index 40 then shows the next 20,
        // and the final call shows the last 5.
        if ( rh.messageCount() > 0 )
        {    
            int i = 0; 
            
            // messages are shown in batches of 20
            for ( int j=0; j < rh.messageCount(); j++ )
            {
            	if ( i < 20 ) 
            	{
                    message += "\n"  + rh.getMessage(j);
                    i++;
		}
                else
                {
                    MsgDlg.showError( parent, message );
                    message = "\n" + rh.getMessage(j);
                    i = 1;
                }
            }
            
            // Shows the last, possibly partial, batch; when there are no messages, no dialog
            // appears.
            MsgDlg.showError( parent, message );
        }
    }
    
    
}
