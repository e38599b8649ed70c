/*
 * Holds one property value of a business data record for keyword indexing, with an id derived from
 * the record id and the property key. The id, data id and key are fixed at construction, while the
 * property name and value can be changed later through setters.
 */
package kd.ai.gai.core.search.index.param.keyword;

public class KeywordData {
   /**
    * Composite key formed as dataId_propertyKey, so dataId 42 with key "name" gives "42_name". It
    * has no setter, so it stays in step with dataId and propertyKey.
    */
   private String id;

   // 业务对象数据id
   private Long dataId;

   // 部分业务对象key(标准属性，自定义属性..)
   private String propertyKey;

   // 部分业务对象名称（标准属性，自定义属性...）
   private String propertyName;

   // 部分业务对象值
   private String propertyVal;

   public KeywordData(Long dataId, String propertyKey, String propertyName, String propertyVal) {
      // Both id parts are required and a null either way throws RuntimeException before any field
      // is set, while a null propertyName or propertyVal is accepted.
      if (dataId == null) {
         throw new RuntimeException("dataId is not null");
      }
      if (propertyKey == null) {
         throw new RuntimeException("propertyKey is not null");
      }
      this.id = String.format("%s_%s", dataId, propertyKey);
      this.dataId = dataId;
      this.propertyKey = propertyKey;
      this.propertyName = propertyName;
      this.propertyVal = propertyVal;
   }

   public String getId() {
      return id;
   }

   public Long getDataId() {
      return dataId;
   }

   public String getPropertyKey() {
      return propertyKey;
   }

   public String getPropertyName() {
      return propertyName;
   }

   public void setPropertyName(String propertyName) {
      this.propertyName = propertyName;
   }

   public String getPropertyVal() {
      return propertyVal;
   }

   public void setPropertyVal(String propertyVal) {
      this.propertyVal = propertyVal;
   }
}
