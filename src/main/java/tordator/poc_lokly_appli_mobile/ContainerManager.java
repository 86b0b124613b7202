/*
 * Holds the in-memory container list for one device path, loaded from and written back through a
 * ContainerStore. Each constructor call stores itself as the static instance that getInstance
 * returns, replacing any earlier one, until clearInstance sets it to null. The list keeps an id-1
 * external entry at index 0: the constructor adds it when loading yields nothing, and addContainer
 * adds it again if no entry with id 1 is present.
 */
package tordator.poc_lokly_appli_mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ContainerManager {
  private static ContainerManager instance;
  public static int maxContainers = 5;

  private ContainerStore keyStorage;
  List<KeyContainer> containers = new ArrayList<>();
  String path = "";

  /**
   * With a null device, path stays empty and the list stays empty; only a log line is written.
   */
  public ContainerManager(String device) {
    ContainerManager.instance = this;
    containers.clear();
    keyStorage = new ContainerStore();


    if((device!=null)) {
        path = device;
        containers.clear();
        containers.addAll(keyStorage.readSavedContainers(path));
        Log.d("readSavedContainers", "Read containers " + containers.size() + " containers founded");
        if (containers.size() == 0)
            containers.add(0, new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], path));
    }
    else Log.d("String is null", "loklyDEVICE is null ?");
  }

  public static ContainerManager getInstance() {
    return instance;
  }

  public static void clearInstance() {
    instance = null;
  }

  public final KeyContainer findById(int id) {
    for (KeyContainer con : containers) {
        if (con.id == id) {
            return con;
        }
    }
    return null;
  }

public final boolean addContainer(String label, boolean active, int type,
                                    int index, byte[] key,String path) {
    boolean externalMissing=true;
    for (KeyContainer con : containers) {
            if (con.id == 1)
                externalMissing=false;
    }
    if (externalMissing)
        containers.add(0,new KeyContainer(1,"EXTERNAL USB",false,0,0, new byte[32],this.path));

    // With maxContainers 5, appending is allowed while the size is 5 or less. The list can reach 6
    // entries: the id-1 entry and 5 user containers.
    if(containers.size()<=maxContainers)
    {
        // New ids are the list size plus one: with entries of id 1 and 2 the new container gets id
        // 3, and then the whole list is saved and that result returned.
        containers.add(
                new KeyContainer(containers.size()+1, label, active, type,
                        index, key,path));

        return save();
    }
    else return false;

}

    /**
     * Starts from the total and subtracts one for each entry whose name equals the external label,
     * so the id-1 entry is not counted.
     */
    public final int countUserContainers(){
        int count =containers.size();
        for (KeyContainer con : containers) {
            if (con.name.equals("EXTERNAL USB"))
                count--;
        }
        return count;

    }

  public final boolean save() {
    return keyStorage.saveContainers(path,
        new ArrayList<>(containers.subList(0, containers.size())));
  }
}
