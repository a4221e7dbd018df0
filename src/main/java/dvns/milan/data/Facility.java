/*
 * Facility record built on LinkItem, which supplies the id, name and effective and expiry dates
 * used here. validate checks the superclass rules first and then each required field, returning
 * the first message or null. send uploads the record through HTTPComm only when it is flagged as
 * needing sync, then adopts the id the server returns and clears the flag.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.LinkItem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;

import org.joda.time.LocalDate;

public class Facility extends LinkItem
   {
   private User _user;
   private Lookup _type;
   private Region _region;
   private Client _client;
   private String _addr1;
   private String _addr2;
   private String _city;
   private String _state;
   private String _zipCode;
   private String _phone;
   private String _fax;
   private CustomTimeZone _timeZone;
   /**
    * Gates send: when false, nothing is written. It is set from the constructor and cleared after
    * a successful upload.
    */
   private boolean _needSync = false;

   public Facility(int id, Client client, Lookup type, Region region, User user, String name, String addr1, String addr2,
         String city, String state, String zipCode, String phone, String fax,   LocalDate effective,  LocalDate expires,
         CustomTimeZone timeZone, boolean needSync)
      {
      super(id, name, effective, expires);
      _client = client;
      _name   = name;
      _addr1  = addr1;
      _addr2  = addr2;
      _city   = city;
      _state  = state;
      _zipCode= zipCode;
      _phone  = phone;
      _fax    = fax;
      _type   = type;
      _user   = user;
      _region = region;
      _timeZone = timeZone;
      _needSync = needSync;
      }
   public Client getClient()        { return _client;  }
   public Lookup getType()          { return _type;    }
   public Region getRegion()        { return _region;  }
   public User   getUser()          { return _user;    }
   public String getLabel()         { return _name;    }
   public String getAddr1()         { return _addr1;   }
   public String getAddr2()         { return _addr2;   }
   public String getCity()          { return _city;    }
   public String getState()         { return _state;   }
   public String getZipCode()       { return _zipCode; }
   public String getPhone()         { return _phone;   }
   public String getFax()           { return _fax;     }
   public CustomTimeZone getTimeZone() { return _timeZone; }

   /**
    * Builds an instance with id 0, name " *ANY*", empty strings, and a null type, null dates and a
    * null time zone.
    */
   public static Facility getBogus()
      {
      return new Facility(0, Client.getBogus(),
         null, Region.getBogusN(), User.getBogus(), " *ANY*", "", "", "", "", "", "", "", null, null, null, false);
      }

   /**
    * Every string field checked here must be non-null, since length() is called on it; _addr2 and
    * _fax are not required.
    */
   public Object validate()
      {
      Object msg = super.validate();
      if(msg!=null)return msg;
      if(_name.length()==0)
         return "Name may not be blank";
      if(_user==null)
         return "Contact may not be blank";
      if(_addr1.length()==0)
         return "Address may not be blank";
      if(_phone.length()==0)
         return "Phone may not be blank";
      if(_city.length()==0)
         return "City may not be blank";
      if(_state.length()==0)
         return "State may not be blank";
      if(_zipCode.length()==0)
         return "Zip Code may not be blank";
      if(_region==null)
         return "Region may not be blank";
      if(_type==null)
         return "Type may not be blank";
      if(_timeZone==null)
         return "Must select a time zone";

      return null;
      }

   /**
    * Overloads rather than overrides equals(Object), so it is used only when the argument's static
    * type is Facility, and collections calling equals(Object) do not reach it. Compares the id and
    * every field except the client, the dates and the sync flag.
    */
   public boolean equals(Facility facility)
      {
      super.equals(facility);
      if(facility==null)return false;
      if(_id != facility._id)return false;
      if(_type==null ? facility._type!=null : !_type.equals(facility._type))return false;
      if(!_region.equals(facility._region))return false;
      if(!_user.equals(facility._user))return false;
      if(!_name.equals(facility._name))return false;
      if(!_addr1.equals(facility._addr1))return false;
      if(!_addr2.equals(facility._addr2))return false;
      if(!_city.equals(facility._city))return false;
      if(!_state.equals(facility._state))return false;
      if(!_zipCode.equals(facility._zipCode))return false;
      if(!_phone.equals(facility._phone))return false;
      if(! _fax.equals(facility._fax))return false;
      if(_timeZone==null ? facility._timeZone!=null : ! _timeZone.equals(facility._timeZone))return false;
      return true;
      }

   /**
    * The field order must match what the reader of Milan_PutFacility expects: six ids, seven
    * address and contact strings, the name, then both dates in SQL date form.
    */
   public void send(HTTPComm comm) throws Exception
      {
      if (!_needSync) return;
      Transaction.log("Milan_PutFacility", 1, "Send");
      DataOutput dout = comm.getOutput("Milan_PutFacility", 1);
      dout.writeInt(_id);
      dout.writeInt(_client.getId());
      dout.writeInt(_type.getId());
      dout.writeInt(_region.getId());
      dout.writeInt(_user.getId());
      dout.writeInt(_timeZone.getId());
      dout.writeUTF(_addr1);
      dout.writeUTF(_addr2);
      dout.writeUTF(_city);
      dout.writeUTF(_state);
      dout.writeUTF(_zipCode);
      dout.writeUTF(_phone);
      dout.writeUTF(_fax);
      dout.writeUTF(_name);
      dout.writeUTF(DateUtils.formatSQLDate(_effective));
      dout.writeUTF(DateUtils.formatSQLDate(_expires));

      // The id in the reply header replaces _id, so later sends carry the server's id. The flag is
      // cleared only after the reply is processed; if writing or reading throws, it stays set and
      // the next send repeats the upload.
      _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
      _needSync = false;
      }
   }
