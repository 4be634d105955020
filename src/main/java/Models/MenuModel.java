/*
 * Holds a menu entry read from JSON: the constructor stores the "className" and "flag" strings,
 * and getClassObj turns the stored class name into a Class by reflection.
 */
package Models;

import com.lorlerix.iptv.ValueObjectBase;

import org.json.JSONObject;

public class MenuModel extends ValueObjectBase {
    String _class;
    String _flag;
    public MenuModel(JSONObject jobj) {

        super(jobj);
        try {
            _class = jobj.getString("className");
            _flag = jobj.getString("flag");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Class<?> getClassObj() throws ClassNotFoundException {
        return Class.forName(_class);
    }

    @Override
    public void setClassString(String value){
        _class = value;
    }
    @Override
    public String getFlag(){
        return _flag;
    }


}
