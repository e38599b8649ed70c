/*
 * Converts dynamic objects to and from JSON, deep-clones them, and copies property values from one
 * object into another. Both deepCopy overloads clone with CloneUtils. Unless primary keys were
 * cleared, they then walk the clone recursively and mark it and the rows in its collection
 * properties dirty, dropping multi-language rows that have no key. copyDynamicObject is driven by
 * the target's properties. It recurses into entry rows and multi-select basedata rows, never
 * copies entries below the first level, and can reset the target's primary key at the end.
 */
package kd.ai.gai.core.util;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class DynamicObjectUtils {

  /**
   * 动态对象转换成json
   * @param dynamicObject
   * @param entityType
   * @return
   */
  public static String dynamicObject2Json(DynamicObject dynamicObject,
      DynamicObjectType entityType){
    // The object is wrapped in a one-element array, so the JSON is in the serializer's array form,
    // which json2DynamicObject reads back by taking the first element.
    return DynamicObjectSerializeUtil.serialize(new DynamicObject[]{dynamicObject},
        entityType);
  }

  /**
   *  动态属性转换
   * @param json
   * @param dynamicObjectType
   * @return
   */
  public static DynamicObject json2DynamicObject(String json,DynamicObjectType dynamicObjectType){
    DynamicObject result = null;
    Object[] objects = DynamicObjectSerializeUtil.deserialize(json,dynamicObjectType);
    // Index 0 is read unconditionally, so the JSON must deserialize to at least one object, and
    // any further objects are ignored.
    result = (DynamicObject) objects[0];
    return result;
  }

  /**
   * 深度克隆一个动态对象
   *
   * @param oldEntity
   * @return
   */
  public static DynamicObject deepCopy(DynamicObject oldEntity, boolean onlyDBProperty, boolean clearPrimarykeyValue) {
    CloneUtils cloneUtils = new CloneUtils(onlyDBProperty, clearPrimarykeyValue);
    DynamicObject newEntity = (DynamicObject) cloneUtils.clone(oldEntity);
    // Dirty-marking runs on the new object after cloning; when keys are cleared the helper returns
    // at once and the clone keeps the state it had after cloning.
    setDynamicObjectDirty(newEntity, clearPrimarykeyValue);
    return newEntity;
  }

  /**
   * 按指定类型深度克隆一个动态对象
   *
   * @param dtNewEntityType
   * @param oldEntity
   * @return
   */
  public static DynamicObject deepCopy(IDataEntityType dtNewEntityType, DynamicObject oldEntity, boolean onlyDBProperty, boolean clearPrimarykeyValue) {
    CloneUtils cloneUtils = new CloneUtils(onlyDBProperty, clearPrimarykeyValue);
    // Same steps as the overload above, except that CloneUtils builds the clone as the given
    // dtNewEntityType.
    DynamicObject newEntity = (DynamicObject) cloneUtils.clone(dtNewEntityType, oldEntity);
    setDynamicObjectDirty(newEntity, clearPrimarykeyValue);
    return newEntity;
  }

  /**
   * 设置动态属性每个属性的dirty
   *
   * @param dataEntity
   */
  private static void setDynamicObjectDirty(DynamicObject dataEntity, boolean clearPrimaryKeyValue) {
    // The check applies only at the top call, because every recursive call below passes false, so
    // past this point each nested level is marked.
    if (clearPrimaryKeyValue) {
      return;
    }

    dataEntity.getDataEntityState().setDirty(true);
    List<ICollectionProperty> collectionProperties = dataEntity.getDataEntityType().getProperties().getCollectionProperties(true);
    for (ICollectionProperty collectionProperty : collectionProperties) {
      Object collectionValue = dataEntity.get(collectionProperty);
      if (!(collectionValue instanceof DynamicObjectCollection)) {
        continue;
      }
      // Recursion is needed only when the row type has collection properties of its own, e.g. an
      // entry whose rows hold subentries.
      boolean hasCollectionProperties = !collectionProperty.getItemType().getProperties().getCollectionProperties(true).isEmpty();
      boolean isMultilanguageText = collectionValue instanceof LocaleDynamicObjectCollection;

      DynamicObjectCollection collection = (DynamicObjectCollection) collectionValue;
      Iterator<DynamicObject> iterator = collection.iterator();
      while (iterator.hasNext()) {
        DynamicObject dynamicObject = iterator.next();
        // 多语言文本中主键为空的行直接移除
        if (isMultilanguageText && (dynamicObject.getPkValue() == null || StringUtils.isEmpty(dynamicObject.getPkValue().toString()))) {
          // Removing through the iterator lets the collection shrink during the walk without a
          // ConcurrentModificationException.
          iterator.remove();
          continue;
        }
        dynamicObject.getDataEntityState().setDirty(true);
        if (hasCollectionProperties) {
          setDynamicObjectDirty(dynamicObject, false);
        }
      }
    }
  }

  /**
   * 拷贝动态对象的属性
   *
   * @param from            源动态对象
   * @param to              拷贝目标动态对象
   * @param entryCopyType   分录拷贝模式1：不拷贝分录, 2:清除原分录，并拷贝, 3:原分录后面增加，并拷贝, 4:原分录主键对应，并拷贝
   * @param ignoreNull      是否忽略空值字段
   * @param isMulReset      是否重建多选基础资料
   * @param clearPrimarykeyValue      是否 清除主键
   */
  public static void copyDynamicObject(DynamicObject from, DynamicObject to, int entryCopyType,
      boolean ignoreNull, boolean isMulReset, boolean clearPrimarykeyValue) {
    // The loop runs over the target's properties. Names the source lacks are skipped, and
    // properties only the source has are never read.
    DynamicObjectType dynamicObjectType = to.getDynamicObjectType();
    DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
    DynamicObjectType dataFromDynamicObjectType = from.getDynamicObjectType();
    DataEntityPropertyCollection dataFromProperties = dataFromDynamicObjectType.getProperties();

    for (IDataEntityProperty property : properties) {
      // 判断原对象是否包含该属性
      String name = property.getName();
      if (!dataFromProperties.containsKey(name)) {
        continue;
      }
      // 处理分录类型字段
      if (property instanceof EntryProp) {
        // Rows are copied into new objects unless mode 4 finds a target row with the same key.
        // Only modes 2 and 3 add rows, e.g. source keys 1,2 into target keys 2,3: mode 3 gives
        // four rows, mode 2 gives two new rows, and mode 4 updates row 2 in place.
        if (entryCopyType == 1) {// 忽略分录
          continue;
        }
        DynamicObjectCollection toDynamicObjectCollection = to.getDynamicObjectCollection(name);
        if (entryCopyType == 2) {
          toDynamicObjectCollection.clear();
        }
        DynamicObjectCollection dataFromDynamicObjectCollection = from.getDynamicObjectCollection(name);
        for (DynamicObject dataFromDynamicObject : dataFromDynamicObjectCollection) {
          // Keys are compared as strings, so a Long 5 matches a String "5". A source row with a
          // null or empty key is never matched.
          String fromEntryPk = dataFromDynamicObject.getPkValue() == null ? null : String.valueOf(dataFromDynamicObject.getPkValue());
          boolean isadd = false;
          DynamicObject dynamicObject = null;
          if (entryCopyType==4 && !org.apache.commons.lang3.StringUtils.isEmpty(fromEntryPk)) {//分录主键对应，并拷贝
            for (DynamicObject toObj : toDynamicObjectCollection) {
              String toEntryPk = toObj.getPkValue() == null ? null : String.valueOf(toObj.getPkValue());

              if(org.apache.commons.lang3.StringUtils.isEmpty(toEntryPk)) {
                continue;
              }

              if (toEntryPk.equals(fromEntryPk)) {
                dynamicObject = toObj;
                break;
              }
            }
          }
          if (dynamicObject== null) {
            dynamicObject = new DynamicObject(toDynamicObjectCollection.getDynamicObjectType());
            isadd = true;
          }
          // Nested rows are copied with mode 1, so subentries inside entry rows are not copied.
          // clearPrimarykeyValue is passed down so each row's key is reset too.
          copyDynamicObject(dataFromDynamicObject, dynamicObject, 1, ignoreNull, isMulReset, clearPrimarykeyValue);
          if ((entryCopyType == 2 || entryCopyType == 3) && isadd) {
            toDynamicObjectCollection.add(dynamicObject);
          }
        }
      } else if (property instanceof MulBasedataProp && isMulReset) { // 多选基础资料重建
        MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
        IDataEntityType itemType = mulBasedataProp.getItemType();
        ISimpleProperty primaryKey = itemType.getPrimaryKey();

        // The target collection is cleared and rebuilt. Each source row is copied into a fresh row
        // of the target's item type without nested resets or key clearing, then the item type's
        // primary key is reset on that row.
        DynamicObjectCollection toColls = (DynamicObjectCollection)to.get(name);
        toColls.clear();
        DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();
        DynamicObjectCollection fromColls = (DynamicObjectCollection)from.get(name);
        Iterator<DynamicObject> fromIterator = fromColls.iterator();

        while(fromIterator.hasNext()) {
          DynamicObject coll = fromIterator.next();
          DynamicObject mulBaseData = new DynamicObject(toDynamicObjectType);
          copyDynamicObject(coll, mulBaseData, 1, ignoreNull, false, false);
          primaryKey.resetValue(mulBaseData);
          toColls.add(mulBaseData);
        }
      } else if (property instanceof MuliLangTextProp) {
        // The whole locale string is copied, and ignoreNull is not checked for this kind of field.
        ILocaleString localeString = from.getLocaleString(name);
        to.set(name, localeString);
      } else {
        // 处理非分录类型字段
        if (ignoreNull) {
          // With ignoreNull, a null source value leaves the target's current value in place. This
          // applies only to plain fields.
          if (from.get(name) == null) {
            continue;
          }
        }
        to.set(name, from.get(name));
      }
    }

    // Running after the loop means the reset overrides any key value copied from the source above.
    if(clearPrimarykeyValue) {
      ISimpleProperty toPrimaryKey = dynamicObjectType.getPrimaryKey();
      toPrimaryKey.resetValue(to);
    }
  }
}
