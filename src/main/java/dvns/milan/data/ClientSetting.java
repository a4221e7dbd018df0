/*
 * Represents one client setting with an effective/expires window and a deleted flag, and moves
 * settings to and from the server. load sends the session user's client id as a
 * Milan_GetClientSettings request and reads back the list, while send posts one edited setting as
 * Milan_ChangeClientSettings. Both write the whole request before reading, and both run
 * Transaction.processReturnHeader on the reply before anything else. getBogus and
 * setClientSettings build settings locally with an open-ended 1900-01-01 to 9999-12-31 window.
 */
package dvns.milan.data;

import dvns.data.LinkItem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class ClientSetting extends LinkItem
{
    
    /**
     * Client, id, name and dates are kept here as well as being passed to LinkItem; the getters
     * below read these fields, and setDeleted changes only _deleted.
     */
    private Client     _client;
    private String     _name;
    private int        _id;
    private LocalDate  _effective;
    private LocalDate  _expires;
    private boolean    _deleted;
    
    // copies an existing setting with new dates and deleted flag

    public ClientSetting( ClientSetting cs, LocalDate effective, LocalDate expires, boolean deleted )
    {
        // Keeps the source's client, id and name; only the window and the deleted flag come from
        // the arguments.
        super( cs.getId(), cs.getName(), effective, expires );
        
        _client    = cs.getClient();
        _name      = cs.getName();
        _id        = cs.getId();
        _effective = effective;
        _expires   = expires;
        _deleted   = deleted;        
    }
    
    public ClientSetting( Client client, int id, String name, LocalDate effective, LocalDate expires, boolean deleted  )
    {
        super( id, name, effective, expires );
        
        _client    = client;
        _name      = name;
        _id        = id;
        _effective = effective;
        _expires   = expires;
        _deleted   = deleted;        
    }
    
    public Client getClient()
    { 
        return _client; 
    }
    
    public String getName()
    { 
        return _name; 
    }

    public int getId()
    { 
        return _id; 
    }

    public LocalDate getEffective()
    { 
        return _effective; 
    }
    
    public LocalDate getExpires()
    { 
        return _expires; 
    }
    
    public boolean getDeleted()
    { 
        return _deleted; 
    }
    
    public void setDeleted( boolean deleted )
    { 
        _deleted = deleted; 
    }


    public static ClientSetting getBogus()
    {
      // Client.getBogus, id 0, the name " *ANY*", a window from 1900-01-01 to 9999-12-31, and not
      // deleted.
      return new ClientSetting( Client.getBogus(), 0, " *ANY*", new LocalDate(1900,1,1), new LocalDate(9999,12,31), false );
    }

    
    public List<ClientSetting> setClientSettings(Session session)
    {
        // Replaces this instance's client with the session user's client before the list is built,
        // so a later send on this object writes that client's id.
        _client = session.getUser().getClient();
        
        List<ClientSetting> l = new ArrayList<ClientSetting>(session.getFacilityTypes().size()-1);
        
        for( Lookup lu : session.getFacilityTypes() )
        {
            // One setting per facility type, using its id and toString as id and name, with the
            // open-ended window and not deleted.
            l.add ( new ClientSetting( _client, lu.getId(), lu.toString(), new LocalDate(1900,1,1), new LocalDate(9999,12,31), false ));
        }
        
        return l;
    }

    
    public Object validate()
    {
        Object msg;
        
        // Only LinkItem's checks apply; a non-null result is the failure message, and null means
        // valid.
        if ( (msg = super.validate()) != null )
        { 
            return msg; 
        }
        
        return null;
    }


    public boolean equals( ClientSetting cs2 )
    {
        if ( ! super.equals( cs2 ) )
            return false;
        
        if ( cs2 == null )
        {
            return false;
        }
        
        // The client is compared as well as LinkItem's id, name and dates.
        if ( ! _client.equals(cs2.getClient()) )
            return false;
        
        return true;
    }
    
 
    public void send(HTTPComm transport) throws Exception
    {
        Transaction.log( "Milan_ChangeClientSettings", 1, "Send" );

        DataOutput out = transport.getOutput("Milan_ChangeClientSettings", 1 );

        // Field order is client id, setting id, effective and expires as SQL date strings, then 1
        // or 0 for deleted; the server reads them in this order.
        out.writeInt( _client.getId() );
     
        out.writeInt( _id );
        out.writeUTF( DateUtils.formatSQLDate( _effective ) );
        out.writeUTF( DateUtils.formatSQLDate( _expires ) );
        out.writeByte( (byte) (_deleted ? 1 : 0 ));
        
        Transaction.processReturnHeader( transport.getInput(), 1 );
    }
    
    public static List<ClientSetting> load( Session session, HTTPComm transport ) throws Exception
    {
        List<ClientSetting> clientSettingList = new ArrayList<ClientSetting>();
        String name;
        
        Transaction.log( "Milan_GetClientSettings", 1 );
        
        DataOutput out = transport.getOutput("Milan_GetClientSettings", 1 );

        Client client = session.getUser().getClient();
        out.writeInt ( client.getId() );
        
        DataInput in = transport.getInput();

        Transaction.processReturnHeader(in, 1 );
        
        // Each record starts with an int that is only tested for sign: a value of 0 or more means
        // a record follows and is otherwise discarded, and the first negative value ends the list.
        int more;
        int id; 
        int i = 0;
        
        // a negative leading int ends the list
        while ( (more = in.readInt()) >= 0 )
        {
            id = in.readInt();
            name = in.readUTF();
            LocalDate effective = DateUtils.UTF2LocalDate ( in.readUTF() );
            LocalDate expires =  DateUtils.UTF2LocalDate ( in.readUTF() );
            byte deletedByte = in.readByte();
            boolean deleted = false;
            
            // Only the byte value 1 marks a setting deleted; 0 or any other value leaves it false.
            if ( deletedByte == 1 )
            {
                deleted = true;
            }
            
            clientSettingList.add( new ClientSetting( client, id, name, effective, expires, deleted ));
        }
       
        return clientSettingList;
    }
 }
