package TelroLor;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import appBase.AppAbout;

import application.Globals;

import valdeTor.RecordingChooser;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import src.com.quarch.utils.DebugUtil;

/**
 * Controller for the device connection screen. It closes its own window when a device is chosen, a
 * recording is opened or Exit is picked, and it leaves the outcome in ccsData for the caller to
 * read.
 */
public class CommonConnectionScreenController {

  @FXML private ToolBar toolBarTop; // Value injected by FXMLLoader

  @FXML private Button             btnRefresh; // Value injected by FXMLLoader

  @FXML private ImageView          imgRefresh; // Value injected by FXMLLoader

  @FXML private TableView<CommonConnectionTVEntry> tvDeviceView; // Value injected by FXMLLoader

  @FXML private TableColumn<CommonConnectionTVEntry,String>            tcSerial;  // Value injected by FXMLLoader
  @FXML private TableColumn<CommonConnectionTVEntry,String>            tcDescription;  // Value injected by FXMLLoader
  @FXML private TableColumn<CommonConnectionTVEntry,ConnectionOptions> tcConnection; // Value injected by FXMLLoader

  //Handles for the menus
  @FXML private MenuItem    miOpenRecording;
  @FXML private MenuItem    miExit;
  @FXML private MenuItem    miAbout;

  // Used to get a handle to the stage and close the screen
  Stage ourStage;

  // Used for Dialogs to belong to the correct Stage
  Stage stage;

  // Internal points to the info in our creator class
  private ObservableList<String> oDeviceList;
  private CommonConnectionScreenData ccsData;
  private QISIOServer qisIO;

  // Flags that the table view has been resized
  private boolean hasResized;

  List<CommonConnectionTVEntry> tvEntryList = new LinkedList<CommonConnectionTVEntry>();
  ObservableList<CommonConnectionTVEntry> tvEntryListObv = FXCollections.observableList(tvEntryList);

  @FXML
  protected void initialize() {

    //Set the tool bar colour to match the menus
    toolBarTop.setStyle("-fx-background-color: rgb( 22, 149, 195 )");

    initButtons();
    
    initBoundsListeners();
    
    initMenus();
    
    initTableView();
    
    // A non-empty connected-device value means a device was chosen. The empty value is written
    // just before each choice, so it is ignored here.
    Globals.chartWindowCmdGUI.getConnectedDeviceProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if (!newValue.isEmpty()) {   
                // Polling is paused before the screen closes so the device list stops changing;
                // initialise turns it back on the next time the screen is used.
                qisIO.setPauseDevicePoll(true);
                // The close is queued on the FX thread, so the code that set the device (the row
                // handler) finishes filling ccsData before the window goes.
                Platform.runLater( new Runnable() {
                    public void run() {
                        // Thru the table view get a window handle and close ourself
                        Stage ourStage = (Stage) tvDeviceView.getScene().getWindow();
                        ourStage.close();
                    }
                } );
            }
        }
    });
  }
  
  // Refresh the devices when the refresh button is clicked
  private void initButtons() {
    
      // Apply styles to button
      btnRefresh.setStyle("-fx-background-color: rgb( 22, 149, 195 )");
      btnRefresh.setTooltip(new Tooltip( "Refresh the List of Attached Modules") );
      btnRefresh.setOnMouseClicked(new EventHandler<MouseEvent>() {
          @Override
          public void handle(MouseEvent event) {

              // If we have QIS IO and a good connection then we can go ahead and do our Refresh
              if (qisIO != null && qisIO.connectionBlock.isConnected) {
                  
                  // Invalidate the device list so that we will get all of them back
                  qisIO.connectionBlock.connection.invalidateDeviceList();
                                
                  // The table is updated only through the oDeviceList listener set up in
                  // initialise, not from this command's result.
                  CmdStruct cmd = new CmdStruct();
                  cmd.command = "$scan";
                  qisIO.connectionBlock.connection.executeCommand(cmd);
              }
          }
      });
  }
  
  private void initBoundsListeners() {
    // Monitor resize of the Table View (only rely on this to update column width)
    tvDeviceView.widthProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
          // Flag we resized, there is no Lock as it does not matter if we lose 1 here
          hasResized = true;
          
          // The description column takes whatever width the other two leave. For example, a table
          // 600 wide with serial 120 and connection 100 gives 600 - 120 - 100 - 2 = 378.
          double descWidth = newValue.doubleValue() - tcSerial.getWidth() - tcConnection.getWidth() - 2;
          tcDescription.setPrefWidth(descWidth);
      }
    });
    
    tvDeviceView.heightProperty().addListener( new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        // Flag we resized, there is no Lock as it does not matter if we lose 1 here
        hasResized = true;
      }
    });
  }
  
  private void initMenus() {
      miOpenRecording.setOnAction(new EventHandler<ActionEvent>() {
          @Override
          public void handle(ActionEvent t) {
              // Clear up the possibility we had an old recording open
              ccsData.recording = null;
              // The screen closes only when selectRecording returns true; otherwise it stays open
              // with recording left null.
              if (RecordingChooser.selectRecording()) {
                  ourStage = (Stage)tvDeviceView.getScene().getWindow();
                  ourStage.close();                 
              }
          }
      });
      
      miAbout.setOnAction( new EventHandler<ActionEvent>() {
          @Override
          public void handle(ActionEvent t) {
              // Uses the stage given to initialise, so the About dialog belongs to the connection
              // window.
              AppAbout.displayAbout(stage);
          }
      });
      
      miExit.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
          // Flag the exit in our creator class and close 
          ccsData.exitRequested = true;
          Stage ourStage = (Stage) tvDeviceView.getScene().getWindow();
          ourStage.close();
        }
      });
  }
  
  private void initTableView() {
    
    tvDeviceView.setPlaceholder(new Label("Connecting to Devices"));

    // Double mouse click event for each table row
    tvDeviceView.setRowFactory( tv -> {
      TableRow<CommonConnectionTVEntry> row = new TableRow<CommonConnectionTVEntry>();
      row.setOnMouseClicked( event -> {
        TableRow<CommonConnectionTVEntry> tmp = row;
        // Empty filler rows have no item, so only double clicks on real rows act.
        if (event.getClickCount() == 2 && (! row.isEmpty()) ) {

          CommonConnectionTVEntry selectedDevice = tvDeviceView.getSelectionModel().getSelectedItem();
          CommonConnectionTVEntry rowData = row.getItem();
          // Null selects the row's current connection, giving for example "usb::1234-02" from the
          // raw serial without the QTL prefix.
          String deviceRaw = rowData.getDeviceSpecifier( null );

          //See if the user has clicked on a device that supports streaming
          if(rowData.isHasStream()) {

            // Store the raw and user strings into the global object
            Globals.chartWindowCmdGUI.setConnectedDevice("");
            // Writing the empty string first makes the property change even when the same device
            // is chosen twice, so the close listener still fires.
            Globals.chartWindowCmdGUI.setConnectedDevice(deviceRaw);

            // Store the raw and user device names so that the main GUI can set things up appropriately
            ccsData.deviceUser = Globals.chartWindowCmdGUI.getUserDeviceString();
            ccsData.deviceRaw  = Globals.chartWindowCmdGUI.getRawDeviceString() ;

          } else {
            
            // Device does not support stream so pop up an information dialog
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Information");
            alert.setHeaderText(null);
            alert.setContentText("Device " + deviceRaw + " Does Not Support Streaming");         
            alert.showAndWait();
          }
        }
      });
      return row;
    });    
    
    //Cell value factories are executed every time a new cell populated - these create a very small overhead
    // Set the callback that reads the serial number
    tcSerial.setCellValueFactory(
        new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
          public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cellData) {
            SimpleStringProperty obvStr = new SimpleStringProperty(cellData.getValue().getSerialNo());
            return obvStr;
          }
        });


    // Set the callback that reads the description
    tcDescription.setCellValueFactory(
        new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
          public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cellData) {
            SimpleStringProperty obvStr = new SimpleStringProperty(cellData.getValue().getDescription());
            return obvStr;
          }
        });
    
    tcConnection.setCellValueFactory(
        new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry,ConnectionOptions>,ObservableValue<ConnectionOptions>>(){

          @Override
          public ObservableValue<ConnectionOptions> 
          call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions> param) {
            SimpleStringProperty strProp = new SimpleStringProperty( param.getValue().getConnection() );
            ObservableList<ConnectionOptions> connections = FXCollections.observableArrayList(ConnectionOptions.values());
            CommonConnectionTVEntry entry = param.getValue();
            String cellStr = entry.getConnection();
            ConnectionOptions cellValue = ConnectionOptions.getByCode(cellStr);
            // The cell shows the option matching the entry's stored connection code.
            return new SimpleObjectProperty(cellValue);
          }
        }
        );
    
    // Initialise the set of connection options available for this entry
    conOptsList = FXCollections.observableArrayList(ConnectionOptions.values());
    
    // Until a row is selected the combo offers every connection option.
    tcConnection.setCellFactory( ComboBoxTableCell.<CommonConnectionTVEntry,ConnectionOptions>forTableColumn(conOptsList));
    
    // Update the connection drop down to the options of the selected entry
    tvDeviceView.getSelectionModel().selectedItemProperty().addListener((obs,oldSelection,newSelection) -> {
        if(newSelection != null) {
            // This is a copy of the entry's options, so a connection found later only shows after
            // the row is selected again.
            setConOptionsList(FXCollections.observableArrayList(newSelection.getConOptsList()));
            // The cell factory is rebuilt on each selection so the combo lists only the
            // connections this device was seen on.
            tcConnection.setCellFactory(ComboBoxTableCell.<CommonConnectionTVEntry,ConnectionOptions>forTableColumn(getConOptionsList()));
        }
    });

    // Catch when a connection is selected and store it in the device entry
    tcConnection.setOnEditCommit( event -> {
        final TablePosition<CommonConnectionTVEntry,ConnectionOptions> pos = event.getTablePosition();

        ConnectionOptions newValue = event.getNewValue();
        int row = pos.getRow();
        CommonConnectionTVEntry entry = event.getTableView().getItems().get(row);
        // The code stored here decides the specifier and the streaming check used on double click.
        entry.setConnection(newValue.getCode());
       
    });

    // Changes must go through tvEntryListObv; changing tvEntryList directly would not notify the
    // table.
    tvDeviceView.setItems( tvEntryListObv );

  }

  private ObservableList<ConnectionOptions> conOptsList;
  
  /**
   * @return the conOptsList
   */
  private ObservableList<ConnectionOptions> getConOptionsList() {
    return conOptsList;
  }

  /**
   * @param conOps the conOptsList to set
   */
  private void setConOptionsList(ObservableList<ConnectionOptions> conOps) {
    conOptsList = conOps;
  }
  
  /**
   * Must be called after the FXML is loaded and before the screen is shown; qisIO must not be
   * null.
   */
  public void initialise( Stage stage, QISIOServer qisIO, CommonConnectionScreenData ccsData ) {
    this.stage = stage;
    this.ccsData = ccsData;
    this.qisIO = qisIO;
    this.qisIO.setPauseDevicePoll(false);

    // Store the internal pointers
    this.oDeviceList = qisIO.oDeviceList;
    
    // Add a listener to our list of modules
    oDeviceList.addListener( new ListChangeListener<String>(){      
      public void onChanged( Change<? extends String> c ) {
        DebugUtil.debugMsgln("deviceRaw list change "+c.toString());
        // Each string in oDeviceList is one device on one connection. Rows are merged by raw
        // serial number, so one row holds every connection of a device.
        while (c.next() ) {
          if (c.wasPermutated()) {
            for (int i = c.getFrom(); i < c.getTo(); i++) {
            }
          } else if (c.wasUpdated()) {
          } else {
            // A removed string drops only that connection from its row, and the row goes once its
            // last connection is gone.
            for (String remitem : c.getRemoved() ) {
              CommonConnectionTVEntry cctve = new CommonConnectionTVEntry(remitem);
              int idx = 0;
              boolean found = false;
              for( CommonConnectionTVEntry fromList : tvEntryListObv) {
                if (cctve.equals(fromList)) {
                  found = true;
                  break;
                }
                idx++;
              }
              if (found) {
                boolean finalDeviceEntry = tvEntryListObv.get(idx).removeConOption(cctve.getConnection());
                if(finalDeviceEntry) {
                  tvEntryListObv.remove(idx);
                }
              }
            }
            
            // An added string for a known serial becomes another option on the existing row. This
            // may switch that row's connection to the highest-priority one.
            for (String additem : c.getAddedSubList() ) {
              CommonConnectionTVEntry cctve = new CommonConnectionTVEntry(additem);
              cctve.getConnection().equals("usb");

              // Look up the device to see if exists
              int idx = 0;
              boolean found = false;
              for( CommonConnectionTVEntry fromList : tvEntryListObv) {
                if (cctve.equals(fromList)) {
                  found = true;
                  break;
                }
                idx++;
              }
              if (!found) {
                tvEntryListObv.add(cctve); 
              } else {
                tvEntryListObv.get(idx).addConOption(cctve);
              }
            }             
          }
        }
      }
    } );
    
    
    
  }
    
}
